/*
 * Converts between plain Java objects and org.json objects by reflection, using only fields that
 * carry FieldAnnotation with a non-empty name, which becomes the JSON key. entityToJSON reads each
 * annotated field and writes HashMap fields as nested objects and every other value as its
 * toString text. jSONTOEntity creates an instance through the no-argument constructor, parses each
 * key back into the field's type, and recurses for types it doesn't know. A failure on one field
 * is swallowed, so a missing or malformed key just leaves that field unset.
 */
package com.obmelix.util;

import com.obmelix.entity.FieldAnnotation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntityUtil {

	/**
	 * Java entity 对象转换成json对象
	 * @param entity 实体对象
	 * @return Json对象
	 */
	public static final JSONObject entityToJSON(Object entity){
		JSONObject json = new JSONObject();
		// getDeclaredFields covers only the entity's own class, not superclass fields;
		// setAccessible lets private fields be read.
		Field[] fields = entity.getClass().getDeclaredFields();
		for(Field field : fields){
			field.setAccessible(true);
			FieldAnnotation fa = field.getAnnotation(FieldAnnotation.class);
			if(fa != null){
				try {
					try {
						String fieldName = fa.name();
						if(!fieldName.equals("")){
							Object fieldVaule = field.get(entity);
							// Only a field declared exactly as HashMap is nested; a field declared
							// as Map or as another map class takes the string branch.
							if(field.getType() == HashMap.class && fieldVaule!=null){
								json.put(fieldName,new JSONObject((Map)fieldVaule));
							}else{
								// Every non-map value, numbers included, is stored as its string
								// form, e.g. an int field holding 5 becomes "5", which
								// jSONTOEntity later parses back.
								json.put(fieldName, fieldVaule==null?null:fieldVaule.toString());
							}
							
						}
					} catch (IllegalArgumentException e) {
						
					}
				} catch (JSONException e) {
					
				} catch (IllegalAccessException e) {
					
				}
			}
		}
		return json;
	}
	
	
	/**
	 * json对象转换成java entity的对象
	 * @param json json对象
	 * @return java entity对象
	 */
	public static Object jSONTOEntity(JSONObject json,Class cla){
		// A HashMap target skips reflection: each key is copied through getString, and keys whose
		// value getString rejects are dropped.
		if(cla == HashMap.class){
			Iterator<String> i = json.keys();
			HashMap<String, String> params = new HashMap<String, String>();
			while(i.hasNext()){
				String key = i.next();
				try {
					params.put(key, json.getString(key));
				} catch (JSONException e) {
				}
			}
			return params;
		}
		Object obj = null ;
		Field[] fields = cla.getDeclaredFields();
		try {
			// If the class has no accessible no-argument constructor, the method returns null
			// instead of throwing.
			obj = cla.newInstance();
		} catch (Exception e) {
			return obj;
		}
		
		for(Field field: fields){
			field.setAccessible(true);
			FieldAnnotation fa = field.getAnnotation(FieldAnnotation.class);
			if(fa != null){
				String fieldName = fa.name();
				if(fieldName.equals("user_at")){
					System.out.println();
				}
				try {
					if(!fieldName.equals("")){
						// get throws for an absent key, and the catch below turns that into
						// skipping this field.
						Object fieldValue = json.get(fieldName);
						if(fieldValue != null){
							Class fieldType = field.getType();
							// Numeric fields are parsed from the value's text, so "12" and 12 both
							// work; a value like "abc" throws NumberFormatException and the field
							// keeps its default.
							if( fieldType == Long.class || field.getType() == long.class){
								field.set(obj,Long.parseLong(fieldValue.toString()));
							}else if( fieldType == Integer.class || field.getType() == int.class){
								field.set(obj,Integer.parseInt(fieldValue.toString()));
							}else if(fieldType == Double.class || field.getType() == double.class){
								field.set(obj, Double.parseDouble(fieldValue.toString()));
							}else if (fieldType == Float.class || field.getType() == float.class){
								field.set(obj, Float.parseFloat(fieldValue.toString()));
							}else if(fieldType == JSONObject.class){
								field.set(obj, new JSONObject(fieldValue.toString()));
							}else if(fieldType == JSONArray.class){
								field.set(obj, new JSONArray(fieldValue.toString()));
							}else if(fieldType == String.class){
								field.set(obj, fieldValue.toString());
							}else{
								// Any other type is treated as a nested entity and rebuilt
								// recursively from the value's JSON text.
								field.set(obj, jSONTOEntity(new JSONObject(fieldValue.toString()),fieldType));
							}
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		return obj;
	}
}
