/*
 * Wraps an org.json JSONObject so its puts and gets never throw: a failed put is dropped and a
 * failed get returns a default, which is an empty string, false, the caller's default, or an empty
 * array or object. getJSONObject wraps the nested object, so chained lookups keep this behaviour.
 */
package com.belrotix.XbmcServerFree;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GentleJSONObject {
	private JSONObject m_jo;
	
	public GentleJSONObject(){
		m_jo = new JSONObject();
	}
	public GentleJSONObject(JSONObject jo){
		m_jo = jo;
	}
	public JSONObject getJO(){
		return m_jo;
	}
	
	public void put(String key, String str){
		try {
			m_jo.put(key, str);
		}catch(JSONException e) {
			// do nothing
		}
	}
	public void put(String key, int i){
		try {
			m_jo.put(key, i);
		}catch(JSONException e) {
			// do nothing
		}
	}
	
	/**
	 * A missing key, or a failed conversion, gives "" rather than an exception.
	 */
	public String getString(String key){
		String val = "";
		try {
			val = m_jo.getString(key);
		}catch (JSONException e) {}
		return val==null ? "" : val;
	}
	public Iterator<String> keys(){
		return m_jo.keys();
	}
	public boolean isEmpty(){
		return m_jo.length() == 0;
	}
	public boolean getBoolean(String key){
		boolean val = false;
		try {
			val = m_jo.getBoolean(key);
		}catch(JSONException e) {}

		return val;
	}
	/**
	 * default_value is returned when the key is missing or its value cannot be read as an int.
	 */
	public int getInt(String key, int default_value){
		int val = default_value;
		try {
			val = m_jo.getInt(key);
		}catch(JSONException e) {}
		
		return val;
	}
	public JSONArray getJSONArray(String key){
		JSONArray a = null;
		try {
			a = m_jo.getJSONArray(key);
		}catch(JSONException e) {}

		if(a == null)
			a = new JSONArray();

		return a;
	}
	/**
	 * A missing key yields a new empty object that is not stored in m_jo, so puts to it do not
	 * change this object.
	 */
	public GentleJSONObject getJSONObject(String key){
		JSONObject obj = null;
		try {
			obj = m_jo.getJSONObject(key);
		}catch(JSONException e) {}

		if(obj == null)
			obj = new JSONObject();

		return new GentleJSONObject(obj);
	}
	/**
	 * Copies the keys into a new list in the iterator's order.
	 */
	public ArrayList<String> getKeys(){
		ArrayList<String> a = new ArrayList<String>();
		for( Iterator<String> i = keys();i.hasNext();) {
			a.add(i.next());
		}

		return a;
	}
}
