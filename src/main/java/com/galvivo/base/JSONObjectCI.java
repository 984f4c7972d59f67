/*
 * A JSONObject that stamps common identifiers into itself. Every constructor runs the parent
 * constructor and then putCommonIdentifier, so language, country, server id, SDK version and time
 * zone are present. Because the stamping comes second, it overwrites any same-named keys from the
 * source. The KEY helpers add account vid data from AuthV4Impl on request.
 */
package com.galvivo.base;

import com.galvivo.Configuration;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONObjectCI extends JSONObject
{
	public enum KEY {
		VID("vid"),
		/**
		 * Shares the string "vid" with VID, but put() treats it differently: it adds only
		 * vid_type.
		 */
		VID_SOCIAL("vid");
		private String mValue;
		private KEY(String aValue) { mValue = aValue; }
		public String getValue() { return mValue; }
	}

	public JSONObjectCI() {
		super();
		putCommonIdentifier(this);
	}
	public JSONObjectCI(Map copyFrom) {
		super(copyFrom);
		putCommonIdentifier(this);
	}
	public JSONObjectCI(JSONTokener readFrom)
			throws JSONException {
		super(readFrom);
		putCommonIdentifier(this);
	}
	public JSONObjectCI(String json) throws JSONException {
		super(json);
		putCommonIdentifier(this);
	}
	public JSONObjectCI(JSONObject copyFrom, String[] names)
			throws JSONException {
		super(copyFrom, names);
		putCommonIdentifier(this);
	}

	public JSONObjectCI put(String name, Object value) throws JSONException {
		// A null value is stored as JSONObject.NULL, so the key stays present with a JSON null
		// instead of being dropped, and the return type allows chaining.
		super.put(name, value == null ? NULL: value);
		return this;
	}

	public JSONObjectCI put(KEY... keys) throws JSONException {
		// The cast holds because the static put returns the destination it was given, here this.
		return (JSONObjectCI) put(this, keys);
	}

	/** KEY의 모든 정보를 넣지는 않는다. */
	public static JSONObject put(JSONObject destination, KEY[] keys) throws JSONException {
		for (KEY key : keys) {
			switch (key) {
				case VID: {
					AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
					// Nothing is added unless an account exists with both vid and vidType set;
					// e.g. vid present but vidType null adds neither key.
					if (account != null && account.vid != null && account.vidType != null) {
						destination.put(key.getValue(), account.vid);
						destination.put("vid_type", account.vidType);
					}
					break;
				}
				case VID_SOCIAL:
				{
					AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
					if (account != null && account.vid != null && account.vidType != null) {
						destination.put("vid_type", account.vidType);
					}
					break;
				}
				default:
					break;
			}
		}
		return destination;
	}

	public static JSONObject putCommonIdentifier(JSONObject obj) {
		if (obj == null) {
			obj = null;
		} else {
			// Each key has its own try, so one failing put only prints its stack trace and the
			// remaining keys are still written.
			try { obj.put("language", Android.getLanguage()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("game_language", ConfigurationImpl.getInstance().getHiveLanguage()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("device_country", Android.getCountry()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("hive_country", ConfigurationImpl.getInstance().getHiveCountry()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("server_id", Configuration.getServerId()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("sdk_version", Configuration.getHiveSDKVersion()); } catch (JSONException e) { e.printStackTrace(); }
			try { obj.put("timezone", ConfigurationImpl.getInstance().getHiveTimeZone().toJSONObject()); } catch (JSONException e) { e.printStackTrace(); }
		}
		return obj;
	}
}
