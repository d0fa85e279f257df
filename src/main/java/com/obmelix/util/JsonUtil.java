/*
 * Static helpers for reading org.json objects: listing keys, copying top-level entries into a map,
 * following a path of nested keys, and collecting one field from each object in an array. The path
 * and array helpers swallow JSONException and return either the results gathered so far or an
 * empty result, so callers never see parse failures.
 */
package com.obmelix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	public static String[] getJsonNames(JSONObject jo) {
		// The array is sized from length() and filled in the order keys() yields.
		String[] result = new String[jo.length()];
		int i =0;
		for(Iterator<?> iter = jo.keys();iter.hasNext();){
			result[i++] = iter.next().toString();
		}
		return result;
	}
	
	public static HashMap<String,Object> getJsonMap(JSONObject jo) throws JSONException{
		HashMap<String,Object> map = new HashMap<String,Object>();
		
		for(Iterator<?> iter = jo.keys();iter.hasNext();){
			String name = iter.next().toString();
			map.put(name, jo.get(name));
		}
		
		return map;
	}
	
	/**
	 * Walks every name but the last as a nested object and returns getString of the last one, e.g.
	 * ("a","b") on {"a":{"b":1}} gives "1". A missing key or a step that isn't an object gives "",
	 * and so does an empty names list.
	 */
	public static String getJsonChildValue(JSONObject jo,String... names){
		JSONObject temp = jo;
		try{
			for(int i = 0;i<names.length;i++){
				if(i>=names.length-1){
					return temp.getString(names[i]);	
				}else{
					temp = temp.getJSONObject(names[i]);	
				}
			}
		}catch(JSONException e){
			
		}
		return "";
	}
	
	public static ArrayList<String> getValueArray(JSONObject ext,
												 String jsonArrayKay,String targetValueKey){

		ArrayList<String> result = null;
		if(ext == null){
			result = new ArrayList<String>();
		}else{
			// Both branches return a new list; on an exception the list keeps whatever was added
			// before the failing element.
			result = new ArrayList<String>();
			try {
				JSONArray ja = ext.getJSONArray(jsonArrayKay);
				int count = ja.length();
				for(int i =0;i < count;i++){
					result.add(ja.getJSONObject(i).getString(targetValueKey));
				}
				
			} catch (JSONException e) {
			}
		}
		return result;
	}
	
	public static String getValueArray(JSONObject ext,
			 String jsonArrayKay,String targetValueKey,String separator){

		String result = null;
		if(ext == null){
			result = "";
		}else{
			StringBuilder sb = new StringBuilder();
			try {
				JSONArray ja = ext.getJSONArray(jsonArrayKay);
				int count = ja.length();
				for(int i =0;i < count;i++){
					// Every value gets separator in front and the first one is cut off below, e.g.
					// values x and y with "," build ",x,y", which then becomes "x,y".
					sb.append(separator + ja.getJSONObject(i).getString(targetValueKey));
				}
			} catch (JSONException e) {
			}
			result = sb.length()>0?sb.toString().substring(separator.length()):"";
		}
		return result;
	}
	
}
