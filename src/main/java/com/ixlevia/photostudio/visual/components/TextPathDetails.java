/*
 * Holds a text layer's path reference, a single path id in TextPathCookie, and the two ways it is
 * stored. It is Parcelable for Android bundles, and a Gson adapter writes it as a JSON object with
 * one pathId property. Both routes carry only that int, so a cookie written either way reads back
 * with the same path id.
 */
package com.ixlevia.photostudio.visual.components;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Text-on-path settings of a text layer.
 */
public class TextPathDetails {
	/**
	 * The text path a text layer is laid along, by its id.
	 */
	public static class TextPathCookie implements Parcelable, Serializable {
		private static final long serialVersionUID = 1L;

		private int pathId;

		public TextPathCookie(int pathId) {
			this.pathId = pathId;
		}

		/**
		 * The copy constructor takes over the one int, so the copy and the original share no
		 * mutable state.
		 */
		public TextPathCookie(TextPathCookie other) {
			this(other.pathId);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// createFromParcel reads exactly this one int back, so writes and reads must stay in
			// the same order if fields are added.
			dest.writeInt(pathId);
		}

		public static final Creator<TextPathCookie> CREATOR = new Creator<TextPathCookie>() {
			@Override
			public TextPathCookie createFromParcel(Parcel in) {
				return new TextPathCookie(in.readInt());
			}

			@Override
			public TextPathCookie[] newArray(int size) {
				return new TextPathCookie[size];
			}
		};
	}

	public static class TextPathCookieAdapter implements JsonSerializer<TextPathCookie>, JsonDeserializer<TextPathCookie> {
		@Override
		public JsonElement serialize(TextPathCookie src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject json = new JsonObject();
			// An example: pathId 5 serializes to {"pathId":5}.
			json.addProperty("pathId", src.pathId);
			return json;
		}

		@Override
		public TextPathCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// If the object has no pathId, get returns null and the call throws. A non-numeric
			// value also fails in getAsInt, so malformed JSON surfaces as an exception rather than
			// a default cookie.
			return new TextPathCookie(json.getAsJsonObject().get("pathId").getAsInt());
		}
	}
}
