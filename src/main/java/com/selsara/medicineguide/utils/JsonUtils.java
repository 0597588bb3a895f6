/*
 * Routes all JSON conversion through one shared Gson that writes and reads Date as a bare
 * epoch-millisecond number. toJson and both fromJson overloads simply delegate to it. The Type
 * overload serves generic targets such as a TypeToken's type, and the Class overload serves plain
 * classes.
 */
package com.selsara.medicineguide.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * JSON工具类，日期以毫秒数传输
 * 
 */
public class JsonUtils {

	/**
	 * Gson instances are thread-safe, so this one serves OkHttp worker threads and the UI thread
	 * alike.
	 */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(
			Date.class, new DateAdapter()).create();

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	/**
	 * T is inferred at the call site, so a mismatched Type only fails where the result is used,
	 * with a ClassCastException.
	 */
	public static <T> T fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	private static final class DateAdapter implements JsonSerializer<Date>,
			JsonDeserializer<Date> {

		@Override
		public JsonElement serialize(Date date, Type type,
				JsonSerializationContext context) {
			return new JsonPrimitive(date.getTime());
		}

		@Override
		public Date deserialize(JsonElement json, Type type,
				JsonDeserializationContext context) {
			// getAsLong also accepts a numeric string such as "1000"; any other value throws.
			return new Date(json.getAsLong());
		}
	}
}
