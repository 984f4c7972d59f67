/*
 * Sends player-profile requests to the profile API and parses two of its replies. getPlayer,
 * upload and uploadFile build a JSON body from app configuration, device data and the saved player
 * info. They post it to a path under the PROFILE_API base URL, and the caller's listener gets the
 * raw HTTP result. ResponseGetPlayer and ResponseGetUserOrigin turn such a result into typed
 * fields. The two upload methods first need the serialized player info under
 * "authv4.player_info_json". If it is missing they fail at once without a network call.
 */
package com.galvivo.impl.authv4;

import android.text.TextUtils;
import android.util.Base64;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileNetwork {

	/**
	 * Lazily created single instance; volatile plus the second null check inside the lock stops
	 * two threads that race past the first check from each building one.
	 */
	private static volatile ProfileNetwork profileNetwork = null;
	public static ProfileNetwork getInstance() {
		if (profileNetwork == null) {
			synchronized (ProfileNetwork.class) {
				if (profileNetwork == null) {
					profileNetwork = new ProfileNetwork();
				}
			}
		}
		return profileNetwork;
	}
	private ProfileNetwork() {
	}

	// Empty values are sent as JSON null
	public static Object checkNull(String s) {
		return (TextUtils.isEmpty(s) ? JSONObject.NULL : s);
	}

	/**
	 * Builds {appid, country, player_id:[...]} and posts it to /v4/profile/get-player;
	 * ResponseGetPlayer is the matching parser for the reply.
	 */
	public void getPlayer(ArrayList<Long> playerIdList, HttpClient.HttpRequestListener listener) {
		ConfigurationImpl config = ConfigurationImpl.getInstance();

		JSONArray jsonArray = new JSONArray();
		int i = 0;
		try {
			// A null id list is not an error; it sends an empty player_id array.
			if(playerIdList != null) {
				for(i=0; i<playerIdList.size(); i++) {
					jsonArray.put(playerIdList.get(i));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		JSONObject jsonObject = new JSONObjectCI();
		try {
			jsonObject.put("appid", checkNull(config.getAppId()));
			jsonObject.put("country", checkNull(config.getHiveCountry()));
			jsonObject.put("player_id", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String data = jsonObject.toString();

		// Unlike the upload calls, this request sends no Authorization header and does not read
		// the saved player info.
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/get-player");
		httpClient.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
	}

	/**
	 * {
		"appid" : "00000000-0000-0000-0000-000000000000", // App ID
		"did" : "00000000-0000-0000-0000-000000000000",   // 디바이스 아이디
		"sdk_version" : "4.0",                            // SDK 버전
		"os_version" : "4.1.0",                           // 기기의 OS 버전 (String)
		"os_api_level": 16,                               // 기기의 OS 버전 (Integer)
		"os" : "A",                                       // OS (Android : "A")
		"device_model" : "SM-S908N",                      // Device 정보
		"country" : "KR",                                 // 접속 국가
		"game_language" : "KO",                           // 게임 언어
		"player_id" : 0,                                  // player id
		"idp_id" : "HIVE",                                // idp_id
		"profile_name" : "TEST NAME",                     // profile name
		"profile_img" : "https://profile.example/image.png"    // profile image url
		}	
	 */
	public void upload(AuthV4.ProviderType providerType, String profileImageUrl, String profileName, HttpClient.HttpRequestListener listener) {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		// The device id may be absent; checkNull then sends it as null rather than failing.
		String did = Property.getInstance().getValue("authv4.did");

		AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
		// A missing or undeserializable player info clears the stored value and persists that, so
		// later calls do not keep reading a bad entry. The listener is then told -1 synchronously,
		// with a null response.
		if(playerInfo == null) {
			Property.getInstance().setValue("authv4.player_info_json", "");
			Property.getInstance().writeProperties(); 
			
			listener.onHttpRequest(new ResultAPI(-1, "invalid param (not exist saved player info."), null);
			return;
		}
		
		JSONObject jsonObject = new JSONObjectCI();
		try {
			jsonObject.put("appid", checkNull(config.getAppId()));
			jsonObject.put("did", checkNull(did));
			// The sdk_version is a fixed literal, not read from configuration.
			jsonObject.put("sdk_version", checkNull("4.4.1"));
			jsonObject.put("os_version", checkNull(Android.getOSVersion()));
			jsonObject.put("os_api_level", Android.getOSVersionCode());
			jsonObject.put("os", "A"); // Android
			jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
			jsonObject.put("country", checkNull(config.getHiveCountry()));
			jsonObject.put("game_language", checkNull(config.getHiveLanguage()));
			// player_id and the token below both come from the same saved PlayerInfo, so the id in
			// the body matches the token that authorizes it.
			jsonObject.put("player_id", playerInfo.playerId);
			jsonObject.put("idp_id", checkNull(providerType.getValue()));
			jsonObject.put("profile_img", checkNull(profileImageUrl));
			jsonObject.put("profile_name", checkNull(profileName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String data = jsonObject.toString();
		
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload");
		// The player token is sent as the Authorization header value as-is, with no scheme prefix
		// added here.
		httpClient.addHeader("Authorization", playerInfo.playerToken);
		httpClient.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
	}

	/**
	 * {
		"appid" : "00000000-0000-0000-0000-000000000000", // App ID
		"did" : "00000000-0000-0000-0000-000000000000",   // 디바이스 아이디
		"sdk_version" : "4.0",                            // SDK 버전
		"os_version" : "4.1.0",                           // 기기의 OS 버전 (String)
		"os_api_level": 16,                               // 기기의 OS 버전 (Integer)
		"os" : "A",                                       // OS (Android : "A")
		"device_model" : "SM-S908N",                      // Device 정보
		"country" : "KR",                                 // 접속 국가
		"game_language" : "KO",                           // 게임 언어
		"player_id" : 0,                                  // player id
		"idp_id" : "HIVE",                                // idp_id
		"profile_name" : "TEST NAME",                     // profile name
		"profile_img" : "..."                             // profile image (base64)
		}
	 */
	public void uploadFile(AuthV4.ProviderType providerType, byte[] profileImage, String profileName, HttpClient.HttpRequestListener listener) {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		String did = Property.getInstance().getValue("authv4.did");
		
		AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
		if(playerInfo == null) {
			Property.getInstance().setValue("authv4.player_info_json", "");
			Property.getInstance().writeProperties(); 
			
			listener.onHttpRequest(new ResultAPI(-1, "invalid param (not exist saved player info."), null);
			return;
		}

		// Base64.CRLF keeps Android's default line wrapping but ends each line with CR LF; a null
		// or empty array yields text that checkNull may turn into null.
		String imageBase64 = Base64.encodeToString(profileImage, Base64.CRLF);
		
		JSONObject jsonObject = new JSONObjectCI();
		try {
			jsonObject.put("appid", checkNull(config.getAppId()));
			jsonObject.put("did", checkNull(did));
			jsonObject.put("sdk_version", checkNull("4.4.1"));
			jsonObject.put("os_version", checkNull(Android.getOSVersion()));
			jsonObject.put("os_api_level", Android.getOSVersionCode());
			jsonObject.put("os", "A"); // Android
			jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
			jsonObject.put("country", checkNull(config.getHiveCountry()));
			jsonObject.put("game_language", checkNull(config.getHiveLanguage()));
			jsonObject.put("player_id", playerInfo.playerId);
			jsonObject.put("idp_id", checkNull(providerType.getValue()));
			jsonObject.put("profile_img", checkNull(imageBase64));
			jsonObject.put("profile_name", checkNull(profileName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String data = jsonObject.toString();
		
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload-file");
		httpClient.addHeader("Authorization", playerInfo.playerToken);
		httpClient.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
	}

	/**
	 * Asks which origin profile a user id belongs to; the body holds only user_id and the path has
	 * no /v4 prefix.
	 */
	public void getUserOrigin(String hiveUserId, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObject = new JSONObjectCI();
		try {
			jsonObject.put("user_id", checkNull(hiveUserId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String data = jsonObject.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/profile/get-user-origin");
		// ISCRYPT 0 and the two-argument requestHttp (no hash type) make this request differ from
		// the /v4 calls above.
		httpClient.addHeader("ISCRYPT", String.valueOf(0));
		httpClient.requestHttp(data, listener);
	}
	
	/**
	 * Parsed reply of getUserOrigin: on success the four fields come from the "data" object,
	 * otherwise they are null.
	 */
	public static class ResponseGetUserOrigin extends AuthV4Network.Response {

		public String userId;
		public String profileName;
		public String profileImg;
		public String idpId;
		
		public ResponseGetUserOrigin(ResultAPI result) {
			super(result);
		}

		/**
		 * The parent constructor parses the HTTP reply into jsonObject and the success flag, so
		 * this body can rely on both.
		 */
		public ResponseGetUserOrigin(HttpClient.HttpClientResponse httpClientResponse) {
			super(httpClientResponse);
			
			if(isSuccess()) {
				JSONObject jsonObjectData = jsonObject.optJSONObject("data");
				// If a success reply has no data object, the fields stay at their default null.
				// When data exists, optString returns "" for a missing key, so callers may get ""
				// as well as null.
				if(jsonObjectData != null) {
					userId = jsonObjectData.optString("user_id");
					profileName = jsonObjectData.optString("profile_name");
					profileImg = jsonObjectData.optString("profile_img");
					idpId = jsonObjectData.optString("idp_id");
				}
			} else {
				userId = null;
				profileName = null;
				profileImg = null;
				idpId = null;
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ResponseGetUserOrigin: \n");
			builder.append("    userId: " + userId + "\n");
			builder.append("    profileName: " + profileName + "\n");
			builder.append("    profileImg: " + profileImg + "\n");
			builder.append("    idpId: " + idpId + "\n");
			builder.append("\n");
			return builder.toString();
		}
	}
	
	/**
	 * Parsed reply of getPlayer: a list of ProfileInfo on success, null on failure.
	 */
	public static class ResponseGetPlayer extends AuthV4Network.Response {

		public ArrayList<AuthV4.ProfileInfo> profileInfoList; 

		public ResponseGetPlayer(ResultAPI result) {
			super(result);
		}

		public ResponseGetPlayer(HttpClient.HttpClientResponse httpClientResponse) {
			super(httpClientResponse);
			
			if(isSuccess()) {
				// The list is built before looking at "data", so a success with no data array
				// gives an empty list rather than null.
				profileInfoList = new ArrayList<AuthV4.ProfileInfo>();
				JSONArray jsonArrayData = jsonObject.optJSONArray("data");
				
				if(jsonArrayData != null) {
					for(int i=0; i<jsonArrayData.length(); i++) {
						AuthV4.ProfileInfo profileInfo = new AuthV4.ProfileInfo();
						try {
							JSONObject jsonObjectElement = jsonArrayData.getJSONObject(i);
							// getLong throws when player_id is missing or not numeric, which skips
							// that entry; profile name and image use optString and default to "".
							profileInfo.playerId = jsonObjectElement.getLong("player_id");
							profileInfo.playerName = jsonObjectElement.optString("profile_name");
							profileInfo.playerImageUrl = jsonObjectElement.optString("profile_img");
						} catch(Exception e) {
							// The warning logs the whole data array, not just the bad element; the
							// loop goes on with the next one.
							Logger.w("invaild profile info. : " + jsonArrayData);
							continue;
						}
						profileInfoList.add(profileInfo);
					}
				}
			} else {
				profileInfoList = null;
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(super.toString() + "\n");
			if(profileInfoList != null) {
				builder.append("ProviderTypeList:");
				for(AuthV4.ProfileInfo profileInfo : profileInfoList) {
					builder.append(" ").append(profileInfo).append("\n\n");
				}
			}
			return builder.toString();
		}
	}

}
