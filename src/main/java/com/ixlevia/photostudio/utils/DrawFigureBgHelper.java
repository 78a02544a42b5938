package com.ixlevia.photostudio.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The figure drawn behind a text: its shape, the colour it is filled with and its size relative
 * to the text (1 = the text bounds plus the padding).
 */
public class DrawFigureBgHelper {
	/**
	 * NONE draws nothing, though getBounds still computes the figure's area.
	 */
	public enum ShapeType {
		NONE,
		RECTANGLE,
		OVAL
	}

	/**
	 * COLOR fills the figure with the text's background colour, SVG with its bubble colour.
	 */
	public enum DrawType {
		COLOR,
		SVG
	}

	private ShapeType shapeType = ShapeType.NONE;
	/**
	 * 1 keeps the padded text bounds; 2 doubles their width and height; below 1 shrinks them.
	 */
	private float size = 1.0f;
	private float padding;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	/**
	 * The colour goes to the paint at once; the padding is used by the next getBounds.
	 */
	public void setShape(ShapeType shapeType, int color, float padding) {
		this.shapeType = shapeType;
		this.padding = padding;
		paint.setColor(color);
	}

	/**
	 * The text bounds grown by the padding, then scaled by the size about their centre.
	 */
	public void getBounds(RectF textBounds, RectF out) {
		out.set(textBounds);
		out.inset(-padding, -padding);
		// Half the growth goes to each side. Example: padded width 100 with size 1.5 gives dx 25,
		// so the width becomes 150.
		float dx = out.width() * (size - 1) / 2;
		float dy = out.height() * (size - 1) / 2;
		out.inset(-dx, -dy);
	}

	public void draw(Canvas canvas, RectF bounds) {
		if (shapeType == ShapeType.RECTANGLE) {
			canvas.drawRect(bounds, paint);
		} else if (shapeType == ShapeType.OVAL) {
			canvas.drawOval(bounds, paint);
		}
	}

	public static class ShapeTypeAdapter implements JsonSerializer<ShapeType>, JsonDeserializer<ShapeType> {
		@Override
		public JsonElement serialize(ShapeType src, Type typeOfSrc, JsonSerializationContext context) {
			// Stored by name, so reordering the constants keeps saved data readable, while
			// renaming one does not.
			return new JsonPrimitive(src.name());
		}

		@Override
		public ShapeType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// An unknown name makes valueOf throw IllegalArgumentException.
			return ShapeType.valueOf(json.getAsString());
		}
	}

	public static class DrawTypeAdapter implements JsonSerializer<DrawType>, JsonDeserializer<DrawType> {
		@Override
		public JsonElement serialize(DrawType src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(src.name());
		}

		@Override
		public DrawType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return DrawType.valueOf(json.getAsString());
		}
	}
}
