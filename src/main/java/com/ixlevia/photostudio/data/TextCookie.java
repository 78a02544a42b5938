/*
 * Holds every setting of one styled text item: its text and placement, a fill taken from a color,
 * a texture or a gradient, and its border, glow, shadow, background shape, bubble, mask, mirror,
 * shader and per-character colors. A cookie can be built in several ways: empty with colors read
 * from the app settings, from a long argument list, by copying another cookie, from a Parcel, by
 * Java deserialization, or through the nested Gson adapter, which writes and reads only a compact
 * set of style keys. hasSameStyle compares appearance alone, and equals and isSameAs add text and
 * layout on top of it. writeToParcel and the Parcel constructor must keep the same field order,
 * and so must writeObject and readObject for the six URIs.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.photostudio.visual.components.ColorUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both persistence formats, the Parcel and Java serialization, carry every field except the two
 * transient ones, typeface and history.
 */
public class TextCookie implements Parcelable, Serializable {
	/**
	 * Changing this value makes Java deserialization reject streams written with the old value,
	 * throwing InvalidClassException.
	 */
	private static final long serialVersionUID = 4609156810817053209L;
	/*
	 * Unique identifier
	 */
	private UUID uniqueId;
	/**
	 * Copied and parcelled, but ignored by equals, hasSameStyle and hashCode.
	 */
	private int templateId;
	private float fontSize;
	private float rotateAngle;
	private float width;
	private float height;
	private float cx;
	private float cy;
	/**
	 * Starts as an empty string. setText, the full constructor and the Parcel constructor can
	 * still make it null. equals and hashCode handle null text, but isSameAs treats null text as
	 * never matching.
	 */
	private String text = "";
	private int linesCount;
	/**
	 * Carried by the copy constructor and the Parcel, but not compared or hashed. The full
	 * constructor takes bmpHeight before bmpWidth.
	 */
	private int bmpWidth, bmpHeight;
	/*
	 * Text color
	 */
	private int color;
	/**
	 * 255 is the default, and it is the value the JSON adapter leaves out. When the adapter reads
	 * a stored value, it folds that value into color through ColorUtils.applyAlpha.
	 */
	private int colorAlpha = 255;

	/**
	 * -1 means no texture. The JSON serializer treats any value of 0 or more as a texture fill,
	 * and a texture fill takes precedence over both gradientId and color.
	 */
	private int textureId = -1;
	private int textureAlpha = 255;
	private Uri textureUri;
	/**
	 * -1 means no gradient. The serializer writes a gradient only when textureId is negative.
	 */
	private int gradientId = -1;
	private int gradientAlpha = 255;

	private Uri textureBorderUri;
	/**
	 * -1 means no border texture. In JSON, a border texture is written in preference to a border
	 * gradient, and a border gradient in preference to borderColor.
	 */
	private int borderTextureId = -1;
	/**
	 * -1 means no border gradient. It is written to JSON only when borderTextureId is -1.
	 */
	private int borderGradientId = -1;

	private Uri bubbleUri;
	private Uri bubbleMaskUri;
	/**
	 * Compared, hashed and parcelled, but never written by the JSON adapter.
	 */
	private int bubbleReplacedColor;

	private transient Vector<TextCookie> history;
	/**
	 * Transient. It is also left out of the Parcel and the copy constructor, so only the
	 * constructors that take a Typeface, and setTypeface, give it a value. fontId, fontUri and the
	 * default font fields are what travel between processes.
	 */
	private transient Typeface typeface;
	/**
	 * Set to center by the default and private constructors. The JSON adapter neither writes nor
	 * reads it, so an adapter-built cookie is centered.
	 */
	private Layout.Alignment fontAlign;
	private float borderSize;
	/*
	 * Border color
	 */
	private int borderColor;
	private int borderColorAlpha = 255;

	/**
	 * For JSON purposes, 0 means there is no shadow. The serializer writes the shadow radius,
	 * alpha, angle and distance only when this value is non-zero.
	 */
	private int mShadowRadius = 0;
	private int mShadowAlpha = 255;

	private boolean mirrorMode;
	private int mirrorAlpha;
	private float mirrorY;
	private int mirrorLevel;

	/*
	 * Shape Type
	 */
	private DrawFigureBgHelper.ShapeType mShapeType = DrawFigureBgHelper.ShapeType.NONE;
	/*
	 * Shape draw type
	 */
	private DrawFigureBgHelper.DrawType mDrawType = DrawFigureBgHelper.DrawType.COLOR;
	/*
	 * Shape draw texture ID
	 */
	private int mBackgroundTextureId = -1;
	private int mBackgroundBlurRadius = 1;
	/*
	 * Shape draw color
	 */
	private int mBackgroundColor = 0;
	/*
	 * Shape draw opacity
	 */
	private int mBackgroundOpacity = 255;
	private float mThickness = 0.03f;
	private float mBackgroundPadding = 0;
	private float mLineSpacingMultiplier = 1.0f;
	private float mLetterSpacingMultiplier = 0.0f;

	/**
	 * Epoch milliseconds recorded by updateLastUsed. Copied and parcelled, but ignored by equals
	 * and hashCode.
	 */
	private long lastUsed;
	/*
	 * Unique identifier of the cookie
	 */
	private long id;

	private int fontIndex;
	private float textLeft;
	private float textTop;

	/*
	 * Lamp coordinates
	 */
	private float lampX;
	private float lampY;
	/*
	 * Text glow size
	 */
	private float mGlowSize;
	/*
	 * Text glow alpha
	 */
	private int mGlowAlpha;

	/*
	 * Font identifier
	 */
	private int fontId;
	/*
	 * Uri of the font file
	 */
	private Uri fontUri;
	/*
	 * Default font family and style
	 */
	private String defaultFontFamily;
	private int defaultFontStyle;

	private Uri backgroundUri;
	/*
	 * Text glow color
	 */
	private int mGlowColor;

	/**
	 * Part of equals and hashCode but not of hasSameStyle, so a vertical cookie and a horizontal
	 * one can share a style.
	 */
	private boolean isVertical;

	/*
	 * Bubble identifier
	 */
	private int bubbleId = -1;
	/*
	 * Bubble fill color
	 */
	private int bubbleColor = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_BUBBLE_COLOR"));
	private int bubbleColorAlpha = 255;
	/*
	 * Bubble border color and size
	 */
	private int bubbleBorderColor = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_BUBBLE_BORDER_COLOR"));
	private float bubbleBorderSize;
	/*
	 * Bubble glow color and size
	 */
	private int bubbleGlowColor = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
	private int bubbleGlowAlpha = 255;
	private float bubbleGlowSize;
	/*
	 * Whether to flip vertically and horizontally
	 */
	private boolean bubbleFlipHorizontal;
	private boolean bubbleFlipVertical;

	/**
	 * The copy constructor duplicates it through TextPathCookie's own copy constructor. equals and
	 * hashCode ignore it.
	 */
	private TextPathDetails.TextPathCookie mTextPathCookie;

	// shader
	private float shaderXOffset;
	private float shaderYOffset;
	private float shaderScale = 1.0f;
	private boolean isFlipHorizontal;
	private boolean isFlipVertical;

	// mask
	private int maskId;
	private int maskOpacity = 255;
	private boolean isMaskFlipH;
	private boolean isMaskFlipV;
	private float maskXOffset;
	private float maskYOffset;
	private float maskScale = 1.0f;
	private int maskSide;

	//shadow
	private float shadowAngle;
	private float shadowDistance;

	//per-character colors
	private HashMap<Integer, Integer> charColors;
	//multi color type
	private TextEditorMagicTemplate.MultiColorType multiColorType = TextEditorMagicTemplate.MultiColorType.NONE;
	//scale x
	private float scaleX;


	/**
	 * Uses a compact JSON form that holds style only. Text, geometry, bubble settings, mask
	 * offsets, mirror settings and URIs are never written. Any key missing on read keeps the value
	 * set by the default constructor. JsonDeserializer is implemented as a raw type, so
	 * deserialize returns Object, and deserializeCookie gives the typed result.
	 */
	public static class TextCookieGsonAdapter implements JsonDeserializer, JsonSerializer<TextCookie> {
		/**
		 * Starts true, so serialize writes fontId on every call, even when it is 0.
		 */
		private boolean includeFontId = true;

		@Override
		public JsonElement serialize(TextCookie src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();

			if (includeFontId)
				jsonObject.addProperty("fontId", src.fontId);
			// Exactly one fill source is written, picked in this order. Example: textureId 4 with
			// gradientId 2 writes only textureId. textureId -1 with gradientId 2 writes
			// gradientId. When both are -1, color is written.
			if (src.textureId >= 0) {
				jsonObject.addProperty("textureId", src.textureId);
				// An alpha equal to 255 is left out. The deserializer restores 255 when the key is
				// missing, so the round trip keeps the value.
				if (src.textureAlpha != 255)
					jsonObject.addProperty("textureAlpha", src.textureAlpha);
			} else if (src.gradientId >= 0) {
				jsonObject.addProperty("gradientId", src.gradientId);
				if (src.gradientAlpha != 255)
					jsonObject.addProperty("gradientAlpha", src.gradientAlpha);
			} else {
				jsonObject.addProperty("color", src.color);
				if (src.colorAlpha != 255)
					jsonObject.addProperty("colorAlpha", src.colorAlpha);
			}
			// Glow is written only when its size is non-zero. Here the alpha left out is 100, not
			// 255, and that matches the deserializer's fallback of 100.
			if (src.mGlowSize != 0) {
				jsonObject.addProperty("glowSize", src.mGlowSize);
				jsonObject.addProperty("glowColor", src.mGlowColor);
				if (src.mGlowAlpha != 100)
					jsonObject.addProperty("glowAlpha", src.mGlowAlpha);
			}
			// A zero border size drops every border key, including any border texture or gradient
			// id.
			if (src.borderSize != 0) {
				jsonObject.addProperty("borderSize", src.borderSize);
				if (src.borderTextureId != -1)
					jsonObject.addProperty("borderTextureId", src.borderTextureId);
				else if (src.borderGradientId != -1)
					jsonObject.addProperty("borderGradientId", src.borderGradientId);
				else
					jsonObject.addProperty("borderColor", src.borderColor);

				// Written whichever border source was chosen above, whenever it is not 255.
				if (src.borderColorAlpha != 255)
					jsonObject.addProperty("borderColorAlpha", src.borderColorAlpha);
			}
			// Angle and distance are written whenever a shadow exists, even if they are 0. The
			// alpha is written only when it is not 255.
			if (src.mShadowRadius != 0) {
				jsonObject.addProperty("mShadowRadius", src.mShadowRadius);
				if (src.mShadowAlpha != 255)
					jsonObject.addProperty("mShadowAlpha", src.mShadowAlpha);
				jsonObject.addProperty("shadowAngle", src.shadowAngle);
				jsonObject.addProperty("shadowDistance", src.shadowDistance);

			}
			// The enums go through context.serialize, so the Gson instance's enum naming applies.
			// Background color is written only for the COLOR draw type. Background texture id,
			// blur radius and padding are never written.
			if (src.mShapeType != DrawFigureBgHelper.ShapeType.NONE) {
				jsonObject.add("mShapeType", context.serialize(src.mShapeType));
				jsonObject.add("mDrawType", context.serialize(src.mDrawType));
				if (src.mDrawType == DrawFigureBgHelper.DrawType.COLOR)
					jsonObject.addProperty("mBackgroundColor", src.mBackgroundColor);
				if (src.mBackgroundOpacity != 255)
					jsonObject.addProperty("mBackgroundOpacity", src.mBackgroundOpacity);
			}
			// 0 means no mask, and nothing is written for it.
			if (src.maskId != 0)
				jsonObject.addProperty("maskId", src.maskId);

			if (src.multiColorType != TextEditorMagicTemplate.MultiColorType.NONE)
				jsonObject.add("multiColor", context.serialize(src.multiColorType));

			return jsonObject;
		}

		@Override
		public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return deserializeCookie(json, typeOfT, context);
		}

		@SuppressWarnings("unchecked")
		public TextCookie deserializeCookie(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// Starts from the default constructor, so the colors read from settings, the center
			// alignment and every field default stay in place for any key the JSON lacks.
			TextCookie cookie = new TextCookie();
			JsonObject jsonObject = json.getAsJsonObject();
			if (jsonObject.has("fontId"))
				cookie.setFontId(jsonObject.get("fontId").getAsInt());
			// When colorAlpha is present, color is replaced by ColorUtils.applyAlpha(colorAlpha,
			// color), and the stored alpha is used for that. Both values must be set before this
			// call, so the order of these setters matters.
			if (jsonObject.has("color")) {
				cookie.setColor(jsonObject.get("color").getAsInt());
				if (jsonObject.has("colorAlpha")) {
					cookie.setColorAlpha(jsonObject.get("colorAlpha").getAsInt());
					cookie.setColor(ColorUtils.applyAlpha(cookie.getColorAlpha(), cookie.getColor()));
				} else
					cookie.setColorAlpha(255);
			}
			// Each fill block is read on its own. The serializer writes only one fill source, but
			// JSON written by hand with several fill keys sets all of them on the cookie.
			if (jsonObject.has("gradientId")) {
				cookie.setGradientId(jsonObject.get("gradientId").getAsInt());
				if (jsonObject.has("gradientAlpha"))
					cookie.setGradientAlpha(jsonObject.get("gradientAlpha").getAsInt());
				else
					cookie.setGradientAlpha(255);
			}
			if (jsonObject.has("textureId")) {
				cookie.setTextureId(jsonObject.get("textureId").getAsInt());
				if (jsonObject.has("textureAlpha"))
					cookie.setTextureAlpha(jsonObject.get("textureAlpha").getAsInt());
				else
					cookie.setTextureAlpha(255);
			}
			// A missing glowColor leaves the int default of 0. A missing glowAlpha becomes 100,
			// matching the alpha the serializer leaves out.
			if (jsonObject.has("glowSize")) {
				cookie.setGlowSize(jsonObject.get("glowSize").getAsFloat());
				if (jsonObject.has("glowColor")) {
					cookie.setGlowColor(jsonObject.get("glowColor").getAsInt());
				}
				cookie.setGlowAlpha(jsonObject.has("glowAlpha") ? jsonObject.get("glowAlpha").getAsInt() : 100);
			}
			// Border source keys are read only under borderSize, matching the serializer, which
			// writes them only for a non-zero size. A missing borderColor keeps the color read
			// from settings.
			if (jsonObject.has("borderSize")) {
				cookie.setBorderSize(jsonObject.get("borderSize").getAsFloat());
				if (jsonObject.has("borderColor")) {
					cookie.setBorderColor(jsonObject.get("borderColor").getAsInt());
				}
				if (jsonObject.has("borderTextureId")) {
					cookie.setBorderTextureId(jsonObject.get("borderTextureId").getAsInt());
				}
				if (jsonObject.has("borderGradientId")) {
					cookie.setBorderGradientId(jsonObject.get("borderGradientId").getAsInt());
				}
				if (jsonObject.has("borderColorAlpha")) {
					cookie.setBorderColorAlpha(jsonObject.get("borderColorAlpha").getAsInt());
				} else
					cookie.setBorderColorAlpha(255);
			}
			// Angle and distance stay 0 when absent. The shadow alpha falls back to 255.
			if (jsonObject.has("mShadowRadius")) {
				cookie.setShadowRadius(jsonObject.get("mShadowRadius").getAsInt());
				if (jsonObject.has("shadowAngle")) {
					cookie.setShadowAngle(jsonObject.get("shadowAngle").getAsFloat());
				}
				if (jsonObject.has("shadowDistance")) {
					cookie.setShadowDistance(jsonObject.get("shadowDistance").getAsFloat());
				}
				cookie.setShadowAlpha(jsonObject.has("mShadowAlpha") ? jsonObject.get("mShadowAlpha").getAsInt() : 255);
			}
			// Any exception in this block sets the shape type back to NONE. Example: draw type
			// COLOR with no mBackgroundColor key makes get return null, so getAsInt throws
			// NullPointerException. Values set before the throw, such as the draw type, remain.
			try {
				if (jsonObject.has("mShapeType")) {
					cookie.setShapeType(context.deserialize(jsonObject.get("mShapeType"), DrawFigureBgHelper.ShapeType.class));
					cookie.setDrawType(context.deserialize(jsonObject.get("mDrawType"), DrawFigureBgHelper.DrawType.class));
					if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.COLOR)
						cookie.setBackgroundColor(jsonObject.get("mBackgroundColor").getAsInt());

					cookie.setBackgroundOpacity(jsonObject.has("mBackgroundOpacity") ? jsonObject.get("mBackgroundOpacity").getAsInt() : 255);
				}
			} catch (Exception ignored) {
				cookie.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
			}
			// Missing maskId leaves 0, the value the serializer leaves out.
			if (jsonObject.has("maskId"))
				cookie.setMaskId(jsonObject.get("maskId").getAsInt());
			// Read through the context, so enum names must match what serialize produced with the
			// same Gson instance.
			if (jsonObject.has("multiColor"))
				cookie.setMultiColorType(context.deserialize(jsonObject.get("multiColor"), TextEditorMagicTemplate.MultiColorType.class));

			return cookie;
		}
	}

	/**
	 * Leaves uniqueId null. Fill and border colors come from the app settings through
	 * TextEditorActivity.resolveColor, so AppContext settings must be ready before any cookie is
	 * built this way.
	 */
	public TextCookie() {
		this.color = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_FILL_COLOR"));
		this.fontAlign = Layout.Alignment.ALIGN_CENTER;
		this.borderColor = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_BORDER_COLOR"));
	}

	/**
	 * Holds the fields shared with the full public constructor, which calls it first through
	 * this(...). It is not called from anywhere else.
	 */
	private TextCookie(float fontSize, float cx, float cy, float rotateAngle, String text, float width, float height,
					   int linesCount, Typeface typeface, int color, Layout.Alignment fontAlign, float borderSize, int borderColor,
					   int textureId, int textureAlpha, int gradientId, int gradientAlpha, float shadowAngle,
					   float shadowDistance, int mShadowRadius, int mShadowAlpha, float mGlowSize, int mGlowAlpha, int mGlowColor,
					   float mLineSpacingMultiplier, float mThickness) {
		this.color = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_FILL_COLOR"));
		this.fontAlign = Layout.Alignment.ALIGN_CENTER;
		this.borderColor = TextEditorActivity.resolveColor(AppContext.getSettings().getValue("TEXT_EDITOR_BORDER_COLOR"));
		this.fontSize = fontSize;
		this.rotateAngle = rotateAngle;
		this.width = width;
		this.height = height;
		this.cx = cx;
		this.cy = cy;
		this.text = text;
		this.linesCount = linesCount;
		this.typeface = typeface;
		this.color = color;
		this.fontAlign = fontAlign;
		this.borderSize = borderSize;
		this.borderColor = borderColor;
		this.textureId = textureId;
		this.textureAlpha = textureAlpha;
		this.gradientId = gradientId;
		this.gradientAlpha = gradientAlpha;
		this.shadowAngle = shadowAngle;
		this.shadowDistance = shadowDistance;
		this.mShadowRadius = mShadowRadius;
		this.mShadowAlpha = mShadowAlpha;
		this.mGlowSize = mGlowSize;
		this.mGlowAlpha = mGlowAlpha;
		this.mGlowColor = mGlowColor;
		this.mLineSpacingMultiplier = mLineSpacingMultiplier;
		this.mThickness = mThickness;
	}

	/**
	 * Parameters are positional, and two are easy to mix up: bmpHeight comes before bmpWidth, and
	 * thickness lands in mThickness. Fields outside the list, such as fontId, maskId, the mirror
	 * settings, templateId and lastUsed, keep their field defaults.
	 */
	public TextCookie(float fontSize, float cx, float cy, float rotateAngle, String text, float width, float height,
					  int linesCount, Typeface typeface, int color, Layout.Alignment fontAlign, float borderSize,
					  int borderColor, int textureId, int textureAlpha, int gradientId, int gradientAlpha, float shadowAngle,
					  float shadowDistance, int mShadowRadius, int mShadowAlpha, DrawFigureBgHelper.ShapeType mShapeType,
					  DrawFigureBgHelper.DrawType mDrawType,
					  int mBackgroundTextureId, int mBackgroundBlurRadius, int mBackgroundColor, int mBackgroundOpacity,
					  float thickness, float backgroundPadding, float textLeft, float textTop, float lampX, float lampY,
					  int colorAlpha, int borderColorAlpha, float mGlowSize, int mGlowAlpha, int mGlowColor, float mLineSpacingMultiplier,
					  int bubbleId, int bubbleColor, int bubbleColorAlpha, int bubbleBorderColor, float bubbleBorderSize,
					  int bubbleGlowColor, int bubbleGlowAlpha, float bubbleGlowSize,
					  boolean bubbleFlipHorizontal,
					  boolean bubbleFlipVertical, TextPathDetails.TextPathCookie mTextPathCookie, int bmpHeight, int bmpWidth,
					  int borderTextureId, int borderGradientId, float shaderXOffset, float shaderYOffset, float shaderScale) {
		this(fontSize, cx, cy, rotateAngle, text, width, height, linesCount, typeface, color, fontAlign, borderSize, borderColor,
				textureId, textureAlpha, gradientId, gradientAlpha, shadowAngle, shadowDistance, mShadowRadius, mShadowAlpha, mGlowSize,
				mGlowAlpha, mGlowColor, mLineSpacingMultiplier, thickness);
		this.mShapeType = mShapeType;
		this.mDrawType = mDrawType;
		this.mBackgroundTextureId = mBackgroundTextureId;
		this.mBackgroundBlurRadius = mBackgroundBlurRadius;
		this.mBackgroundColor = mBackgroundColor;
		this.mBackgroundOpacity = mBackgroundOpacity;
		this.mThickness = thickness;
		this.mBackgroundPadding = backgroundPadding;
		this.textLeft = textLeft;
		this.textTop = textTop;
		this.lampX = lampX;
		this.lampY = lampY;
		this.colorAlpha = colorAlpha;
		this.borderColorAlpha = borderColorAlpha;
		this.bubbleId = bubbleId;
		this.bubbleColor = bubbleColor;
		this.bubbleColorAlpha = bubbleColorAlpha;
		this.bubbleBorderColor = bubbleBorderColor;
		this.bubbleBorderSize = bubbleBorderSize;
		this.bubbleGlowColor = bubbleGlowColor;
		this.bubbleGlowAlpha = bubbleGlowAlpha;
		this.bubbleGlowSize = bubbleGlowSize;
		this.bubbleFlipHorizontal = bubbleFlipHorizontal;
		this.bubbleFlipVertical = bubbleFlipVertical;
		this.mTextPathCookie = mTextPathCookie;
		this.bmpHeight = bmpHeight;
		this.bmpWidth = bmpWidth;
		this.borderTextureId = borderTextureId;
		this.borderGradientId = borderGradientId;
		this.shaderXOffset = shaderXOffset;
		this.shaderYOffset = shaderYOffset;
		this.shaderScale = shaderScale;
		// The only place in the class that draws a new random UUID.
		uniqueId = UUID.randomUUID();
	}

	/**
	 * Copies field by field. It does not chain to another constructor, and the bubble color field
	 * initializers still run first. uniqueId, typeface and history are not copied, so the copy has
	 * a null uniqueId and typeface. The text path cookie is duplicated. The Uri objects and the
	 * charColors map are the same objects as the source's.
	 */
	public TextCookie(TextCookie other) {
		this.colorAlpha = other.colorAlpha;
		this.textureId = other.textureId;
		this.textureAlpha = other.textureAlpha;
		this.gradientId = other.gradientId;
		this.gradientAlpha = other.gradientAlpha;
		this.mShadowRadius = other.mShadowRadius;
		this.mShadowAlpha = other.mShadowAlpha;
		this.fontSize = other.fontSize;
		this.rotateAngle = other.rotateAngle;
		this.width = other.width;
		this.height = other.height;
		this.cx = other.cx;
		this.cy = other.cy;
		this.text = other.text;
		this.linesCount = other.linesCount;
		this.bmpWidth = other.bmpWidth;
		this.bmpHeight = other.bmpHeight;
		this.color = other.color;
		this.fontAlign = other.fontAlign;
		this.borderSize = other.borderSize;
		this.borderColor = other.borderColor;
		this.borderColorAlpha = other.borderColorAlpha;
		this.mShapeType = other.mShapeType;
		this.mDrawType = other.mDrawType;
		this.mBackgroundTextureId = other.mBackgroundTextureId;
		this.mBackgroundBlurRadius = other.mBackgroundBlurRadius;
		this.mBackgroundColor = other.mBackgroundColor;
		this.mBackgroundOpacity = other.mBackgroundOpacity;
		this.mThickness = other.mThickness;
		this.mBackgroundPadding = other.mBackgroundPadding;
		this.lastUsed = other.lastUsed;
		this.id = other.id;
		this.fontIndex = other.fontIndex;
		this.textLeft = other.textLeft;
		this.textTop = other.textTop;
		this.lampX = other.lampX;
		this.lampY = other.lampY;
		this.mGlowSize = other.mGlowSize;
		this.mGlowAlpha = other.mGlowAlpha;
		this.fontId = other.fontId;
		this.fontUri = other.fontUri;
		this.defaultFontFamily = other.defaultFontFamily;
		this.defaultFontStyle = other.defaultFontStyle;
		this.textureUri = other.textureUri;
		this.backgroundUri = other.backgroundUri;
		this.mGlowColor = other.mGlowColor;
		this.mLineSpacingMultiplier = other.mLineSpacingMultiplier;
		this.isVertical = other.isVertical;
		this.bubbleId = other.bubbleId;
		this.bubbleColor = other.bubbleColor;
		this.bubbleColorAlpha = other.bubbleColorAlpha;
		this.bubbleBorderColor = other.bubbleBorderColor;
		this.bubbleBorderSize = other.bubbleBorderSize;
		this.bubbleGlowColor = other.bubbleGlowColor;
		this.bubbleGlowAlpha = other.bubbleGlowAlpha;
		this.bubbleGlowSize = other.bubbleGlowSize;
		this.bubbleFlipHorizontal = other.bubbleFlipHorizontal;
		this.bubbleFlipVertical = other.bubbleFlipVertical;
		this.bubbleUri = other.bubbleUri;
		this.bubbleMaskUri = other.bubbleMaskUri;
		this.bubbleReplacedColor = other.bubbleReplacedColor;
		// A null source path stays null. Any other path gets its own TextPathCookie, so edits to
		// the copy's path do not reach the source.
		this.mTextPathCookie = other.mTextPathCookie != null ? new TextPathDetails.TextPathCookie(other.mTextPathCookie) : null;
		this.bmpWidth = other.getBmpWidth();
		this.bmpHeight = other.getBmpHeight();
		this.borderTextureId = other.getBorderTextureId();
		this.borderGradientId = other.getBorderGradientId();
		this.textureBorderUri = other.textureBorderUri;
		this.charColors = other.getCharColors();
		this.shaderXOffset = other.getShaderXOffset();
		this.shaderYOffset = other.getShaderYOffset();
		this.shaderScale = other.shaderScale;
		this.isFlipHorizontal = other.isFlipHorizontal;
		this.isFlipVertical = other.isFlipVertical;

		this.maskId = other.maskId;
		this.maskOpacity = other.maskOpacity;
		this.isMaskFlipH = other.isMaskFlipH;
		this.isMaskFlipV = other.isMaskFlipV;
		this.maskXOffset = other.maskXOffset;
		this.maskYOffset = other.maskYOffset;
		this.maskScale = other.maskScale;
		this.maskSide = other.maskSide;

		this.templateId = other.templateId;
		this.shadowAngle = other.shadowAngle;
		this.shadowDistance = other.shadowDistance;
		this.multiColorType = other.multiColorType;
		this.mLetterSpacingMultiplier = other.mLetterSpacingMultiplier;

		this.mirrorMode = other.mirrorMode;
		this.mirrorAlpha = other.mirrorAlpha;
		this.mirrorY = other.mirrorY;
		this.mirrorLevel = other.mirrorLevel;
		this.scaleX = other.scaleX;
	}

	/**
	 * The border size is 20 units passed through TextEditorActivity.scaleSize.
	 */
	public static TextCookie create(int id, int gradientId, int borderGradientId) {
		TextCookie cookie = new TextCookie();
		cookie.setId(id);
		cookie.setGradientId(gradientId);
		cookie.setBorderGradientId(borderGradientId);
		cookie.setBorderSize(TextEditorActivity.scaleSize(20.0F));

		return cookie;
	}

	/**
	 * Does the same as create, then also sets the gradient alpha and shadow. The int angle and
	 * distance widen to float in their setters. Example: createSized(7, 2, 3, 128, 255, 5, 45, 10)
	 * gives gradientAlpha 128, shadow alpha 255, radius 5, angle 45.0 and distance 10.0.
	 */
	public static TextCookie createSized(int id, int gradientId, int borderGradientId, int gradientAlpha, int shadowAlpha, int shadowRadius, int shadowAngle, int shadowDistance) {
		TextCookie cookie = new TextCookie();
		cookie.setId(id);
		cookie.setGradientId(gradientId);
		cookie.setBorderGradientId(borderGradientId);
		cookie.setBorderSize(TextEditorActivity.scaleSize(20.0F));
		cookie.setGradientAlpha(gradientAlpha);
		cookie.setShadowAlpha(shadowAlpha);
		cookie.setShadowRadius(shadowRadius);
		cookie.setShadowAngle(shadowAngle);
		cookie.setShadowDistance(shadowDistance);
		return cookie;
	}

	/**
	 * Returns true when both maps are null, and false when exactly one of them is. Otherwise,
	 * both maps must hold the same keys, each with an equal value, where null counts as equal to
	 * null.
	 */
	private boolean charColorsMatch(HashMap<Integer, Integer> otherCharColors) {
		// The first three checks cover every null combination, so both maps are non-null below
		// them.
		if (this.charColors == null && otherCharColors == null) return true;
		if (this.charColors == null && otherCharColors != null) return false;
		if (this.charColors != null && otherCharColors == null) return false;
		// With equal sizes, finding each key of this map in the other map is enough to show the
		// two key sets are equal.
		if (charColors.size() != otherCharColors.size()) return false;

		for (Integer pos : charColors.keySet()) {
			Integer otherColor = otherCharColors.get(pos);
			// containsKey is needed because get also returns null for a key mapped to null.
			// Example: {1: null} against {2: null} has equal sizes, but key 1 is missing from the
			// other map, so the result is false.
			if (!otherCharColors.containsKey(pos)
					|| (otherColor == null ? charColors.get(pos) != null : !otherColor.equals(charColors.get(pos))))
				return false;
		}

		return true;
	}

	public int getBackgroundBlurRadius() {
		return mBackgroundBlurRadius;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public int getBackgroundOpacity() {
		return mBackgroundOpacity;
	}

	public float getThickness() {
		return mThickness;
	}

	public float getBackgroundPadding() {
		return mBackgroundPadding;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	/**
	 * Uses wall-clock milliseconds, so the value can move backwards if the device clock is
	 * changed.
	 */
	public void updateLastUsed() {
		this.lastUsed = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public int getFontIndex() {
		return fontIndex;
	}

	public float getTextLeft() {
		return textLeft;
	}

	public float getTextTop() {
		return textTop;
	}

	public int getColorAlpha() {
		return colorAlpha;
	}

	public int getBorderColorAlpha() {
		return borderColorAlpha;
	}

	public float getGlowSize() {
		return mGlowSize;
	}

	public int getGlowAlpha() {
		return mGlowAlpha;
	}

	public int getGlowColor() {
		return mGlowColor;
	}

	public float getLineSpacingMultiplier() {
		return mLineSpacingMultiplier;
	}

	public float getLetterSpacingMultiplier() {
		return mLetterSpacingMultiplier;
	}

	public float getShaderXOffset() {
		return shaderXOffset;
	}

	public float getShaderYOffset() {
		return shaderYOffset;
	}

	public float getShaderScale() {
		return shaderScale;
	}

	public boolean isFlipHorizontal() {
		return isFlipHorizontal;
	}

	public boolean isFlipVertical() {
		return isFlipVertical;
	}

	public boolean isMaskFlipH() {
		return isMaskFlipH;
	}

	public boolean isMaskFlipV() {
		return isMaskFlipV;
	}

	public int getMaskId() {
		return maskId;
	}

	public float getBorderSize () {
		return borderSize;
	}

	public void setBorderSize(float borderSize) {
		this.borderSize = borderSize;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setFontUri(Uri fontUri) {
		this.fontUri = fontUri;
	}

	public void setDrawType(DrawFigureBgHelper.DrawType mDrawType) {
		this.mDrawType = mDrawType;
	}

	public void setShapeType(DrawFigureBgHelper.ShapeType mShapeType) {
		this.mShapeType = mShapeType;
	}

	public void setMultiColorType(TextEditorMagicTemplate.MultiColorType multiColorType) {
		this.multiColorType = multiColorType;
	}

	public void setDefaultFontFamily(String defaultFontFamily) {
		this.defaultFontFamily = defaultFontFamily;
	}

	public void setCharColors(HashMap<Integer, Integer> charColors) {
		this.charColors = charColors;
	}

	public void setUniqueId(UUID uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setFlipHorizontal(boolean flipHorizontal) {
		isFlipHorizontal = flipHorizontal;
	}

	public boolean isSameAs(TextCookie cookie) {
		boolean isSameStyle = hasSameStyle(cookie);
		// A null text on this cookie always gives false, even when the other text is null too. A
		// null argument throws NullPointerException inside hasSameStyle.
		boolean isSameText = text != null && text.equals(cookie.text);
		return isSameStyle && isSameText;
	}

	public int getTemplateId() {
		return templateId;
	}

	public HashMap<Integer, Integer> getCharColors() {
		return charColors;
	}

	public TextEditorMagicTemplate.MultiColorType getMultiColorType() {
		return multiColorType;
	}

	public float getMaskXOffset() {
		return maskXOffset;
	}

	public float getMaskYOffset() {
		return maskYOffset;
	}

	public float getMaskScale() {
		return maskScale;
	}

	public int getMaskSide() {
		return maskSide;
	}

	public float getShadowAngle() {
		return shadowAngle;
	}

	public float getShadowDistance() {
		return shadowDistance;
	}

	public float getScaleX() {
		return scaleX;
	}

	public int getFontId() {
		return fontId;
	}

	public JSONObject toJsonObject() {
		// Uses the Gson instance shared by TextCookieStorage, so the output follows whatever that
		// instance registers for TextCookie. The string is then parsed again with org.json. If
		// parsing fails, the result is an empty JSONObject rather than an exception.
		String jsonStr = TextCookieStorage.getInstance().getGson().toJson(this, TextCookie.class);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	public boolean isVertical() {
		return isVertical;
	}

	public int getBubbleId() {
		return bubbleId;
	}

	public int getBubbleColor() {
		return bubbleColor;
	}

	public int getBubbleBorderColor() {
		return bubbleBorderColor;
	}

	public int getBubbleColorAlpha() {
		return bubbleColorAlpha;
	}

	public float getBubbleBorderSize() {
		return bubbleBorderSize;
	}

	public int getBubbleGlowColor() {
		return bubbleGlowColor;
	}

	public int getBubbleGlowAlpha() {
		return bubbleGlowAlpha;
	}

	public float getBubbleGlowSize() {
		return bubbleGlowSize;
	}

	public boolean isBubbleFlipHorizontal() {
		return bubbleFlipHorizontal;
	}

	public boolean isBubbleFlipVertical() {
		return bubbleFlipVertical;
	}

	public boolean isMirrorMode() {
		return mirrorMode;
	}

	public int getMirrorAlpha() {
		return mirrorAlpha;
	}

	public float getMirrorY() {
		return mirrorY;
	}

	public int getMirrorLevel() {
		return mirrorLevel;
	}

	public TextPathDetails.TextPathCookie getTextPathCookie() {
		return mTextPathCookie;
	}

	public UUID getUniqueId () {
		return uniqueId;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setGlowSize(float mGlowSize) {
		this.mGlowSize = mGlowSize;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setTextureUri(Uri textureUri) {
		this.textureUri = textureUri;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setFlipVertical(boolean flipVertical) {
		isFlipVertical = flipVertical;
	}

	/**
	 * Compares appearance only. Text, size, position, rotation, ids, URIs and template are not
	 * compared. Floats use Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
	 */
	public boolean hasSameStyle(TextCookie cookie) {
		// Returns at the first field that differs. A null argument throws NullPointerException
		// here.
		if (textureId != cookie.textureId) return false;
		if (textureAlpha != cookie.textureAlpha) return false;
		if (gradientId != cookie.gradientId) return false;
		if (gradientAlpha != cookie.gradientAlpha) return false;
		if (colorAlpha != cookie.colorAlpha) return false;
		if (mShadowRadius != cookie.mShadowRadius) return false;
		if (mShadowAlpha != cookie.mShadowAlpha) return false;
		if (linesCount != cookie.linesCount) return false;
		if (color != cookie.color) return false;
		if (Float.compare(cookie.borderSize, borderSize) != 0) return false;
		if (borderColor != cookie.borderColor) return false;
		if (borderColorAlpha != cookie.borderColorAlpha) return false;
		if (borderTextureId != cookie.borderTextureId) return false;
		if (borderGradientId != cookie.borderGradientId) return false;
		if (mBackgroundTextureId != cookie.mBackgroundTextureId) return false;
		if (mBackgroundBlurRadius != cookie.mBackgroundBlurRadius) return false;
		if (mBackgroundColor != cookie.mBackgroundColor) return false;
		if (mBackgroundOpacity != cookie.mBackgroundOpacity) return false;
		if (Float.compare(cookie.mThickness, mThickness) != 0) return false;
		if (Float.compare(cookie.mGlowSize, mGlowSize) != 0) return false;
		if (mGlowAlpha != cookie.mGlowAlpha) return false;
		if (mGlowColor != cookie.mGlowColor) return false;
		if (Float.compare(cookie.mLineSpacingMultiplier, mLineSpacingMultiplier) != 0) return false;
		if (Float.compare(cookie.mLetterSpacingMultiplier, mLetterSpacingMultiplier) != 0) return false;
		if (fontId != cookie.fontId) return false;
		if (bubbleId != cookie.bubbleId) return false;
		if (bubbleReplacedColor != cookie.bubbleReplacedColor) return false;
		if (bubbleColor != cookie.bubbleColor) return false;
		if (bubbleColorAlpha != cookie.bubbleColorAlpha) return false;
		if (bubbleBorderColor != cookie.bubbleBorderColor) return false;
		if (Float.compare(cookie.bubbleBorderSize, bubbleBorderSize) != 0) return false;
		if (bubbleGlowColor != cookie.bubbleGlowColor) return false;
		if (bubbleGlowAlpha != cookie.bubbleGlowAlpha) return false;
		if (Float.compare(cookie.bubbleGlowSize, bubbleGlowSize) != 0) return false;
		if (bubbleFlipHorizontal != cookie.bubbleFlipHorizontal) return false;
		if (bubbleFlipVertical != cookie.bubbleFlipVertical) return false;
		if (fontAlign != cookie.fontAlign) return false;
		if (mShapeType != cookie.mShapeType) return false;
		if (mDrawType != cookie.mDrawType) return false;
		if (Float.compare(cookie.shaderXOffset, shaderXOffset) != 0) return false;
		if (Float.compare(cookie.shaderYOffset, shaderYOffset) != 0) return false;
		if (Float.compare(cookie.shaderScale, shaderScale) != 0) return false;
		if (isFlipHorizontal != cookie.isFlipHorizontal) return false;
		if (isFlipVertical != cookie.isFlipVertical) return false;
		if (maskId != cookie.maskId) return false;
		if (maskOpacity != cookie.maskOpacity) return false;
		if (Float.compare(cookie.maskXOffset, maskXOffset) != 0) return false;
		if (Float.compare(cookie.maskYOffset, maskYOffset) != 0) return false;
		if (Float.compare(cookie.maskScale, maskScale) != 0) return false;
		if (isMaskFlipH != cookie.isMaskFlipH) return false;
		if (isMaskFlipV != cookie.isMaskFlipV) return false;
		if (Float.compare(cookie.shadowAngle, shadowAngle) != 0) return false;
		if (Float.compare(cookie.shadowDistance, shadowDistance) != 0) return false;
		if (multiColorType != cookie.multiColorType) return false;

		if (mirrorMode != cookie.mirrorMode) return false;
		if (mirrorAlpha != cookie.mirrorAlpha) return false;
		if (Float.compare(cookie.mirrorY, mirrorY) != 0) return false;
		if (mirrorLevel != cookie.mirrorLevel) return false;
		if (Float.compare(cookie.scaleX, scaleX) != 0) return false;

		// The map comparison comes last because it walks every entry.
		return charColorsMatch(cookie.charColors);
	}

	public int getBorderTextureId() {
		return borderTextureId;
	}

	public void setMaskXOffset(float maskXOffset) {
		this.maskXOffset = maskXOffset;
	}

	public void setTextureAlpha(int textureAlpha) {
		this.textureAlpha = textureAlpha;
	}

	public void setBackgroundUri(Uri backgroundUri) {
		this.backgroundUri = backgroundUri;
	}

	public void setMaskFlipH(boolean maskFlipH) {
		isMaskFlipH = maskFlipH;
	}

	public int getBorderGradientId() {
		return borderGradientId;
	}

	public void setMaskYOffset(float maskYOffset) {
		this.maskYOffset = maskYOffset;
	}

	public void setTextureId(int textureId) {
		this.textureId = textureId;
	}

	public void setTextureBorderUri(Uri textureBorderUri) {
		this.textureBorderUri = textureBorderUri;
	}

	public void setMaskFlipV(boolean maskFlipV) {
		isMaskFlipV = maskFlipV;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setMaskScale(float maskScale) {
		this.maskScale = maskScale;
	}

	public void setBackgroundTextureId(int backgroundTextureId) {
		this.mBackgroundTextureId = backgroundTextureId;
	}

	public void setBubbleUri(Uri bubbleUri) {
		this.bubbleUri = bubbleUri;
	}

	public void setVertical(boolean isVertical) {
		this.isVertical = isVertical;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
		// TextCookie.
		if (o == null || getClass() != o.getClass()) return false;

		TextCookie that = (TextCookie) o;

		// Adds the text and layout fields on top of hasSameStyle. id, lastUsed, uniqueId,
		// templateId, fontIndex, the lamp position, the bitmap sizes, the font fields, the
		// typeface, the text path and the URIs are not compared.
		if (Float.compare(that.fontSize, fontSize) != 0) return false;
		if (Float.compare(that.rotateAngle, rotateAngle) != 0) return false;
		// A null text equals only another null text.
		if (text != null ? !text.equals(that.text) : that.text != null) return false;
		if (Float.compare(width, that.width) != 0) return false;
		if (Float.compare(height, that.height) != 0) return false;
		if (Float.compare(cx, that.cx) != 0) return false;
		if (Float.compare(cy, that.cy) != 0) return false;
		if (Float.compare(mBackgroundPadding, that.mBackgroundPadding) != 0) return false;
		if (Float.compare(textLeft, that.textLeft) != 0) return false;
		if (Float.compare(textTop, that.textTop) != 0) return false;
		if (isVertical != that.isVertical) return false;

		return hasSameStyle(that);
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public void setShadowAngle(float shadowAngle) {
		this.shadowAngle = shadowAngle;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

	public void setBubbleMaskUri(Uri bubbleMaskUri) {
		this.bubbleMaskUri = bubbleMaskUri;
	}

	public void setMirrorMode(boolean mirrorMode) {
		this.mirrorMode = mirrorMode;
	}

	public float getWidth() {
		return width;
	}

	public void setShadowDistance(float shadowDistance) {
		this.shadowDistance = shadowDistance;
	}

	public void setBackgroundOpacity(int backgroundOpacity) {
		this.mBackgroundOpacity = backgroundOpacity;
	}

	public float getHeight() {
		return height;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
	}

	@Override
	public int hashCode() {
		// Mixes in, by the usual multiply-by-31 chain, every field equals compares except
		// charColors. So cookies that are equal also hash alike, while differing maps only add
		// collisions.
		int result = textureId;
		result = 31 * result + textureAlpha;
		result = 31 * result + gradientId;
		result = 31 * result + gradientAlpha;
		result = 31 * result + colorAlpha;
		result = 31 * result + mShadowRadius;
		result = 31 * result + mShadowAlpha;
		// The test against +0.0f is false for -0.0f as well, so both zeros add 0. NaN passes the
		// test and floatToIntBits maps every NaN to one canonical value, which stays in line with
		// Float.compare in equals.
		result = 31 * result + (fontSize != +0.0f ? Float.floatToIntBits(fontSize) : 0);
		result = 31 * result + (rotateAngle != +0.0f ? Float.floatToIntBits(rotateAngle) : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + linesCount;
		result = 31 * result + color;
		result = 31 * result + (fontAlign != null ? fontAlign.hashCode() : 0);
		result = 31 * result + (borderSize != +0.0f ? Float.floatToIntBits(borderSize) : 0);
		result = 31 * result + borderColor;
		result = 31 * result + borderColorAlpha;
		result = 31 * result + borderTextureId;
		result = 31 * result + borderGradientId;
		result = 31 * result + (mShapeType != null ? mShapeType.hashCode() : 0);
		result = 31 * result + (mDrawType != null ? mDrawType.hashCode() : 0);
		result = 31 * result + mBackgroundTextureId;
		result = 31 * result + mBackgroundBlurRadius;
		result = 31 * result + mBackgroundColor;
		result = 31 * result + mBackgroundOpacity;
		result = 31 * result + (mThickness != +0.0f ? Float.floatToIntBits(mThickness) : 0);
		result = 31 * result + (mGlowSize != +0.0f ? Float.floatToIntBits(mGlowSize) : 0);
		result = 31 * result + mGlowAlpha;
		result = 31 * result + mGlowColor;
		result = 31 * result + (mLineSpacingMultiplier != +0.0f ? Float.floatToIntBits(mLineSpacingMultiplier) : 0);
		result = 31 * result + (mLetterSpacingMultiplier != +0.0f ? Float.floatToIntBits(mLetterSpacingMultiplier) : 0);
		result = 31 * result + fontId;
		result = 31 * result + (isVertical ? 1 : 0);
		result = 31 * result + bubbleId;
		result = 31 * result + bubbleReplacedColor;
		result = 31 * result + bubbleColor;
		result = 31 * result + bubbleColorAlpha;
		result = 31 * result + bubbleBorderColor;
		result = 31 * result + (bubbleBorderSize != +0.0f ? Float.floatToIntBits(bubbleBorderSize) : 0);
		result = 31 * result + bubbleGlowColor;
		result = 31 * result + bubbleGlowAlpha;
		result = 31 * result + (bubbleGlowSize != +0.0f ? Float.floatToIntBits(bubbleGlowSize) : 0);
		result = 31 * result + (bubbleFlipHorizontal ? 1 : 0);
		result = 31 * result + (bubbleFlipVertical ? 1 : 0);
		result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
		result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
		result = 31 * result + (cx != +0.0f ? Float.floatToIntBits(cx) : 0);
		result = 31 * result + (cy != +0.0f ? Float.floatToIntBits(cy) : 0);
		result = 31 * result + (mBackgroundPadding != +0.0f ? Float.floatToIntBits(mBackgroundPadding) : 0);
		result = 31 * result + (textLeft != +0.0f ? Float.floatToIntBits(textLeft) : 0);
		result = 31 * result + (textTop != +0.0f ? Float.floatToIntBits(textTop) : 0);
		result = 31 * result + (shaderXOffset != +0.0f ? Float.floatToIntBits(shaderXOffset) : 0);
		result = 31 * result + (shaderYOffset != +0.0f ? Float.floatToIntBits(shaderYOffset) : 0);
		result = 31 * result + (shaderScale != +0.0f ? Float.floatToIntBits(shaderScale) : 0);
		result = 31 * result + (isFlipHorizontal ? 1 : 0);
		result = 31 * result + (isFlipVertical ? 1 : 0);
		result = 31 * result + maskId;
		result = 31 * result + maskOpacity;
		result = 31 * result + (maskXOffset != +0.0f ? Float.floatToIntBits(maskXOffset) : 0);
		result = 31 * result + (maskYOffset != + 0.0f ? Float.floatToIntBits(maskYOffset) : 0);
		result = 31 * result + (maskScale != + 0.0f ? Float.floatToIntBits(maskScale) : 0);
		result = 31 * result + (isMaskFlipH ? 1 : 0);
		result = 31 * result + (isMaskFlipV ? 1 : 0);
		result = 31 * result + (shadowDistance != + 0.0f ? Float.floatToIntBits(shadowDistance) : 0);
		result = 31 * result + (shadowAngle != + 0.0f ? Float.floatToIntBits(shadowAngle) : 0);
		result = 31 * result + (multiColorType != null ? multiColorType.hashCode() : 0);
		result = 31 * result + (mirrorMode ? 1 : 0);
		result = 31 * result + mirrorAlpha;
		result = 31 * result + (mirrorY != +0.0f ? Float.floatToIntBits(mirrorY) : 0);
		result = 31 * result + mirrorLevel;
		result = 31 * result + (scaleX != +0.0f ? Float.floatToIntBits(scaleX) : 0);

		return result;
	}

	public float getCx() {
        return cx;
    }

	public void setLetterSpacingMultiplier(float letterSpacingMultiplier) {
		this.mLetterSpacingMultiplier = letterSpacingMultiplier;
	}

	public void setGlowAlpha(int glowAlpha) {
		this.mGlowAlpha = glowAlpha;
	}

	public float getCy() {
        return cy;
    }

	public void setMirrorY(float mirrorY) {
		this.mirrorY = mirrorY;
	}

	public void setGlowColor(int glowColor) {
		this.mGlowColor = glowColor;
	}

	public String getText() {
        return text;
    }

	public void setMaskId(int maskId) {
		this.maskId = maskId;
	}

	public int getLinesCount() {
		return linesCount;
	}

	public void setMaskSide(int maskSide) {
		this.maskSide = maskSide;
	}

	public int getBmpWidth() {
		return bmpWidth;
	}

	public void setFontId(int fontId) {
		this.fontId = fontId;
	}

	public int getBmpHeight() {
        return bmpHeight;
    }

	public void setDefaultFontStyle(int defaultFontStyle) {
		this.defaultFontStyle = defaultFontStyle;
	}

	public Typeface getTypeface() {
        return typeface;
    }

	public void setGradientId(int gradientId) {
		this.gradientId = gradientId;
	}

	public int getColor() {
        return color;
    }

	public void setBorderGradientId(int borderGradientId) {
		this.borderGradientId = borderGradientId;
	}

	public Layout.Alignment getFontAlign() {
        return fontAlign;
    }

	public void setShadowRadius(int shadowRadius) {
		this.mShadowRadius = shadowRadius;
	}

	public int getTextureAlpha() {
		return textureAlpha;
	}

	public void setColorAlpha(int colorAlpha) {
		this.colorAlpha = colorAlpha;
	}

	public int getShadowRadius() {
		return mShadowRadius;
	}

	public void setBorderTextureId(int textureBorder) {
		this.borderTextureId = textureBorder;
	}

	public int getShadowAlpha() {
		return mShadowAlpha;
	}

	public void setGradientAlpha(int gradientAlpha) {
		this.gradientAlpha = gradientAlpha;
	}

	public int getTextureId() {
		return textureId;
	}

	public void setShadowAlpha(int shadowAlpha) {
		this.mShadowAlpha = shadowAlpha;
	}

	public int getGradientId() {
		return gradientId;
	}

	public void setBorderColorAlpha(int alpha) {
		this.borderColorAlpha = alpha;
	}

	public int getGradientAlpha() {
		return gradientAlpha;
	}

	public void setMirrorAlpha(int mirrorAlpha) {
		this.mirrorAlpha = mirrorAlpha;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
	 * field on one side only shifts every later read and corrupts the cookie. The bubble color
	 * field initializers still consult the settings before they are overwritten here.
	 */
	public TextCookie(Parcel in) {
		// readValue and readParcelable need this class loader to find the app's own types, such as
		// the shape enums and TextPathCookie.
		ClassLoader classLoader = TextCookie.class.getClassLoader();

		textureId = in.readInt();
		textureAlpha = in.readInt();
		gradientId = in.readInt();
		gradientAlpha = in.readInt();
		colorAlpha = in.readInt();
		mShadowRadius = in.readInt();
		mShadowAlpha = in.readInt();

		fontSize = in.readFloat();
		rotateAngle = in.readFloat();
		width = in.readFloat();
		height = in.readFloat();
        cx = in.readFloat();
        cy = in.readFloat();
		text = in.readString();
		linesCount = in.readInt();
		bmpWidth = in.readInt();
		bmpHeight = in.readInt();
		color = in.readInt();
		// readValue returns the enum instance that writeValue recorded, or null if null was
		// written.
		fontAlign = (Layout.Alignment) in.readValue(classLoader);
		borderSize = in.readFloat();
		borderColor = in.readInt();
		borderColorAlpha = in.readInt();
		mShapeType = (DrawFigureBgHelper.ShapeType) in.readValue(classLoader);
		mDrawType = (DrawFigureBgHelper.DrawType) in.readValue(classLoader);
		mBackgroundTextureId = in.readInt();
		mBackgroundBlurRadius = in.readInt();
		mBackgroundColor = in.readInt();
		mBackgroundOpacity = in.readInt();
		mThickness = in.readFloat();
		mBackgroundPadding = in.readFloat();
		lastUsed = in.readLong();
		id = in.readLong();
		fontIndex = in.readInt();
		textLeft = in.readFloat();
		textTop = in.readFloat();
		lampX = in.readFloat();
		lampY = in.readFloat();
		mGlowSize = in.readFloat();
		mGlowAlpha = in.readInt();
		fontId = in.readInt();
		fontUri = in.readParcelable(classLoader);
		defaultFontFamily = in.readString();
		defaultFontStyle = in.readInt();
		textureUri = in.readParcelable(classLoader);
		backgroundUri = in.readParcelable(classLoader);
		mGlowColor = in.readInt();
		mLineSpacingMultiplier = in.readFloat();
		// Booleans travel as single bytes, 1 for true and 0 for false.
		isVertical = in.readByte() == 1;
		bubbleId = in.readInt();
		bubbleColor = in.readInt();
		bubbleColorAlpha = in.readInt();
		bubbleBorderColor = in.readInt();
		bubbleBorderSize = in.readFloat();
		bubbleGlowColor = in.readInt();
		bubbleGlowAlpha = in.readInt();
		bubbleGlowSize = in.readFloat();
		bubbleFlipHorizontal = in.readByte() == 1;
		bubbleFlipVertical = in.readByte() == 1;
		mTextPathCookie = in.readParcelable(classLoader);
		borderTextureId = in.readInt();
		borderGradientId = in.readInt();
		textureBorderUri = in.readParcelable(classLoader);
		// The cast is unchecked. It relies on writeToParcel having written a HashMap<Integer,
		// Integer> or null in this slot.
		charColors = (HashMap<Integer, Integer>) in.readSerializable();
		shaderXOffset = in.readFloat();
		shaderYOffset = in.readFloat();
		shaderScale = in.readFloat();
		isFlipHorizontal = in.readByte() == 1;
		isFlipVertical = in.readByte() == 1;

		maskId = in.readInt();
		maskOpacity = in.readInt();
		isMaskFlipH = in.readByte() == 1;
		isMaskFlipV = in.readByte() == 1;
		maskXOffset = in.readFloat();
		maskYOffset = in.readFloat();
		maskScale = in.readFloat();
		maskSide = in.readInt();
		// Null when the source cookie had no uniqueId, as happens after the default or copy
		// constructor.
		uniqueId = (UUID) in.readSerializable();
		templateId = in.readInt();
		shadowAngle = in.readFloat();
		shadowDistance = in.readFloat();
		multiColorType = (TextEditorMagicTemplate.MultiColorType) in.readValue(classLoader);

		mLetterSpacingMultiplier = in.readFloat();
		mirrorMode = in.readByte() == 1;
		mirrorAlpha = in.readInt();
		mirrorY = in.readFloat();
		mirrorLevel = in.readInt();
		scaleX = in.readFloat();
		// These last three fields sit at the tail of the format, so any new field must be added
		// after them on both sides.
		bubbleReplacedColor = in.readInt();
		bubbleUri = in.readParcelable(classLoader);
		bubbleMaskUri = in.readParcelable(classLoader);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any new field must be added here and in the Parcel constructor at the same position. The
		// nullable objects go through writeValue, writeParcelable or writeSerializable, which mark
		// null so the reader gets null back.
		dest.writeInt(textureId);
		dest.writeInt(textureAlpha);
		dest.writeInt(gradientId);
		dest.writeInt(gradientAlpha);
		dest.writeInt(colorAlpha);
		dest.writeInt(mShadowRadius);
		dest.writeInt(mShadowAlpha);
		dest.writeFloat(fontSize);
		dest.writeFloat(rotateAngle);
		dest.writeFloat(width);
		dest.writeFloat(height);
        dest.writeFloat(cx);
        dest.writeFloat(cy);
		dest.writeString(text);
		dest.writeInt(linesCount);
		dest.writeInt(bmpWidth);
		dest.writeInt(bmpHeight);
		dest.writeInt(color);
		dest.writeValue(fontAlign);
		dest.writeFloat(borderSize);
		dest.writeInt(borderColor);
		dest.writeInt(borderColorAlpha);
		dest.writeValue(mShapeType);
		dest.writeValue(mDrawType);
		dest.writeInt(mBackgroundTextureId);
		dest.writeInt(mBackgroundBlurRadius);
		dest.writeInt(mBackgroundColor);
		dest.writeInt(mBackgroundOpacity);
		dest.writeFloat(mThickness);
		dest.writeFloat(mBackgroundPadding);
		dest.writeLong(lastUsed);
		dest.writeLong(id);
		dest.writeInt(fontIndex);
		dest.writeFloat(textLeft);
		dest.writeFloat(textTop);
		dest.writeFloat(lampX);
		dest.writeFloat(lampY);
		dest.writeFloat(mGlowSize);
		dest.writeInt(mGlowAlpha);
		dest.writeInt(fontId);
		dest.writeParcelable(fontUri, flags);
		dest.writeString(defaultFontFamily);
		dest.writeInt(defaultFontStyle);
		dest.writeParcelable(textureUri, flags);
		dest.writeParcelable(backgroundUri, flags);
		dest.writeInt(mGlowColor);
		dest.writeFloat(mLineSpacingMultiplier);
		// Written as 1 or 0 because the reader tests for == 1.
		dest.writeByte((byte) (isVertical ? 1 : 0));
		dest.writeInt(bubbleId);
		dest.writeInt(bubbleColor);
		dest.writeInt(bubbleColorAlpha);
		dest.writeInt(bubbleBorderColor);
		dest.writeFloat(bubbleBorderSize);
		dest.writeInt(bubbleGlowColor);
		dest.writeInt(bubbleGlowAlpha);
		dest.writeFloat(bubbleGlowSize);
		dest.writeByte((byte) (bubbleFlipHorizontal ? 1 : 0));
		dest.writeByte((byte) (bubbleFlipVertical ? 1 : 0));
		dest.writeParcelable(mTextPathCookie, flags);
		dest.writeInt(borderTextureId);
		dest.writeInt(borderGradientId);
		dest.writeParcelable(textureBorderUri, flags);
		dest.writeSerializable(charColors);
		dest.writeFloat(shaderXOffset);
		dest.writeFloat(shaderYOffset);
		dest.writeFloat(shaderScale);
		dest.writeByte((byte) (isFlipHorizontal ? 1 : 0));
		dest.writeByte((byte) (isFlipVertical ? 1 : 0));

		dest.writeInt(maskId);
		dest.writeInt(maskOpacity);
		dest.writeByte((byte) (isMaskFlipH ? 1 : 0));
		dest.writeByte((byte) (isMaskFlipV ? 1 : 0));
		dest.writeFloat(maskXOffset);
		dest.writeFloat(maskYOffset);
		dest.writeFloat(maskScale);
		dest.writeInt(maskSide);
		dest.writeSerializable(uniqueId);
		dest.writeInt(templateId);
		dest.writeFloat(shadowAngle);
		dest.writeFloat(shadowDistance);
		dest.writeValue(multiColorType);

		dest.writeFloat(mLetterSpacingMultiplier);
		dest.writeByte((byte) (mirrorMode ? 1 : 0));
		dest.writeInt(mirrorAlpha);
		dest.writeFloat(mirrorY);
		dest.writeInt(mirrorLevel);
		dest.writeFloat(scaleX);
		dest.writeInt(bubbleReplacedColor);
		dest.writeParcelable(bubbleUri, flags);
		dest.writeParcelable(bubbleMaskUri, flags);
	}

	/**
	 * Uri is not Serializable: the URIs are held back from the default fields and follow them as
	 * strings, in the order readObject reads them.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The array order must match the six readUri calls in readObject.
		Uri[] uris = {textureUri, textureBorderUri, bubbleUri, bubbleMaskUri, fontUri, backgroundUri};
		// The URIs are cleared so that defaultWriteObject skips them instead of failing on a
		// non-serializable object.
		textureUri = textureBorderUri = bubbleUri = bubbleMaskUri = fontUri = backgroundUri = null;
		try {
			out.defaultWriteObject();
		} finally {
			textureUri = uris[0];
			textureBorderUri = uris[1];
			bubbleUri = uris[2];
			bubbleMaskUri = uris[3];
			fontUri = uris[4];
			backgroundUri = uris[5];
		}
		// Each URI is written as its string form, and a null URI as a null object, so readUri can
		// tell a missing URI from an empty one.
		for (Uri uri : uris)
			out.writeObject(uri != null ? uri.toString() : null);
	}

	/**
	 * The default fields come back first, then the six URI strings in the order writeObject
	 * appended them. The transient typeface and history stay null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		textureUri = readUri(in);
		textureBorderUri = readUri(in);
		bubbleUri = readUri(in);
		bubbleMaskUri = readUri(in);
		fontUri = readUri(in);
		backgroundUri = readUri(in);
	}

	private static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The cast relies on writeObject having written only String or null in each URI slot.
		String uri = (String) in.readObject();
		return uri != null ? Uri.parse(uri) : null;
	}

	public DrawFigureBgHelper.ShapeType getShapeType() {
		return mShapeType;
	}

	public void setMirrorLevel(int mirrorLevel) {
		this.mirrorLevel = mirrorLevel;
	}

	public DrawFigureBgHelper.DrawType getDrawType() {
		return mDrawType;
	}

	public void setBubbleReplacedColor(int bubbleReplacedColor) {
		this.bubbleReplacedColor = bubbleReplacedColor;
	}

	public int getBackgroundTextureId() {
		return mBackgroundTextureId;
	}

	public void setTemplateId(int id) {
		templateId = id;
	}

	/**
	 * Android finds this public static field by the name CREATOR when it rebuilds a cookie from a
	 * Parcel, so the name must not change.
	 */
	public static final Parcelable.Creator<TextCookie> CREATOR = new Parcelable.Creator<TextCookie>() {
		// Rebuilds one cookie through the Parcel constructor. createFromParcel delegates to this
		// method.
		public TextCookie newCookie(Parcel in) {
			return new TextCookie(in);
		}

		// Returns an array of nulls for Android to fill. newArray delegates to this method.
		public TextCookie[] newCookieArray(int size) {
			return new TextCookie[size];
		}

		@Override
		public TextCookie createFromParcel(Parcel in) {
			return newCookie(in);
		}

		@Override
		public TextCookie[] newArray(int size) {
			return newCookieArray(size);
		}
	};
}
