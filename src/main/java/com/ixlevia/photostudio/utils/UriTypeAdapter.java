/*
 * A Gson adapter that writes a Uri as a JSON string holding its toString text and reads it back
 * with Uri.parse, so a stored uri survives as plain text.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Stores a Uri in JSON as its string form.
 */
public class UriTypeAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
	@Override
	public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.toString());
	}

	@Override
	public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return Uri.parse(json.getAsString());
	}
}
