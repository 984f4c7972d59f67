/*
 * Base for public-field data models: subclasses get JSON, map and indented-JSON text views of
 * their fields through the Android helper class.
 */
package com.galvivo.base;

import java.util.Map;

import org.json.JSONObject;

public class DataModel {
	public JSONObject toJSON() {
		return Android.fieldToJSON(this);
	}

	public Map<String, Object> toMap() {
		return Android.fieldToMap(this);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getSimpleName()).append(" =\n");
		try {
			sb.append(toJSON().toString(4));
		} catch (Exception e) {
			sb.append(toJSON().toString());
		}
		sb.append("\n");
		return sb.toString();
	}
}
