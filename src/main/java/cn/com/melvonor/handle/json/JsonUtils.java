/*
 * Wraps one shared Gson instance, built once in the static initializer, to parse JSON into a class
 * or a generic Type and to serialize any object back to a JSON string.
 */
package cn.com.melvonor.handle.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {

	private static Gson gson = null;
	
	static {
		if(gson == null){
			gson = new Gson();
		}
	}
	
	/**
	 * 
	 * 按对象的字节码转化json
	 */
	public static <T> T fromJson(String json, Class<T> cls){
		return gson.fromJson(json, cls);
	}
	
	/**
	 * 
	 * 按对象的type类型转化json
	 */
	public static<T> T fromJson(String json, Type type){
		return gson.fromJson(json, type);
	}
	
	public static String toJson(Object src){
		String json = null;
		if(gson != null){
			json = gson.toJson(src);
		}
		return json;
	}
}
