/*
 * Connects the social API to the graph and login services. Most public calls first check that
 * authentication is initialized, reporting code -7 if it is not, then make requests and report
 * back through the caller's listener. Profiles fetched by getMyProfile, getFriends and getProfiles
 * go into the shared user cache. Later vid-to-uid lookups in getProfiles, sendMessage and
 * showHiveDialog check that cache before asking the login service. Some methods reply through
 * request callbacks, while getProfiles, sendMessage and showHiveDialog start a worker thread and
 * make blocking calls in order. A static manager at the end keeps pending activity and permission
 * requests and hands platform results to them by request code.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive.FriendType;
import com.galvivo.SocialHive.HiveDialogType;
import com.galvivo.SocialHive.HiveRelationRoute;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.SocialHive.ProfileHive;
import com.galvivo.SocialHive.ProfileListener;
import com.galvivo.SocialHive.SendMessageListener;
import com.galvivo.SocialHive.ShowHiveDialogListener;
import com.galvivo.SocialHive.SocialBadgeListener;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.JSONObjectCI.KEY;
import com.galvivo.base.Logger;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.auth.LoginCenter.ResponseGetUid;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.HiveGraph.ResponseMessageNotiCount;
import com.galvivo.impl.social.HiveGraph.ResponseMessageWrite;
import com.galvivo.impl.social.HiveGraph.ResponseUserMe;
import com.galvivo.impl.social.HiveGraph.ResponseUsers;
import com.galvivo.impl.social.HiveUserCache;
import com.galvivo.impl.social.SocialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHiveImpl {

	/**
	 * The single shared instance, created once when the class loads; the private constructor keeps
	 * callers on getInstance.
	 */
	private static final SocialHiveImpl socialImpl;

	static {
		socialImpl = new SocialHiveImpl();
	}

	public static SocialHiveImpl getInstance() {
		return socialImpl;
	}

	private SocialHiveImpl() {

	}

	/**
	 * Fetches the signed-in user's profile, caches it and reports it as a one-element list.
	 */
	public void getMyProfile(final ProfileListener listener) {
		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onProfile(new ResultAPI(-7, ""), null);
			return;
		}

		HiveGraph.getInstance().userMe(new HttpRequestListener() {

			public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
				if (resultApi.isSuccess()) {
					// The parsed response carries its own result, which is what reaches the
					// listener, not the transport result.
					ResponseUserMe response = new ResponseUserMe(httpClientResponse.content);

					List<ProfileHive> profileLists = null;
					if (response != null && response.profile != null) {
						// The single profile is wrapped so the listener gets the same list shape
						// as the friend and profile queries.
						profileLists = Arrays.asList(response.profile);
						HiveUserCache.getInstance().addProfile(response.profile);
					}

					// The list stays null when the response holds no profile, so callers must
					// handle a null list even on success.
					listener.onProfile(response.resultApi, profileLists);
				} else {
					listener.onProfile(resultApi, null);
				}
			}
		});
	}

	/**
	 * Updates the user's display name; the listener never receives a profile list, only a result.
	 */
	public void setMyProfile(String displayName, final ProfileListener listener) {

		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onProfile(new ResultAPI(-7, ""), null);
			return;
		}

		// Null or empty names are rejected with code -1 before any request is made.
		if (displayName == null || displayName.isEmpty()) {
			listener.onProfile(new ResultAPI(-1, ""), null);
			return;
		}
		JSONObjectCI json = new JSONObjectCI();

		KEY[] keys = new KEY[] {KEY.VID_SOCIAL};
		try {
			json.put(keys);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// The display name is sent under the "comment" key of the modify request.
			json.putOpt("comment", displayName);
			HiveGraph.getInstance().userModify(json, new HttpRequestListener() {
				@Override
				public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
					if(resultApi.isSuccess()) {
						try {
						  // HTTP success is not enough: error_code 0 in the body gives code 0, and
						  // any other value gives -8. A missing key or unparsable body throws
						  // JSONException and gives -1.
						  int error_code = new JSONObject( httpClientResponse.content ).getInt( "error_code" ) ;

						  if( error_code == 0 ) {
							  listener.onProfile(new ResultAPI(0, ""), null);
						  } else {
							  listener.onProfile(new ResultAPI(-8, ""), null);
						  }

						}catch (JSONException e){
							e.printStackTrace();
							listener.onProfile(new ResultAPI(-1, ""), null);
						}
					}
					else
					{
						listener.onProfile(resultApi, null);
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			// Reached only if building the request body fails, in which case no request is sent
			// and code -99 is reported.
			listener.onProfile(new ResultAPI(-99, ""), null);
		}
	}

	/**
	 * Loads the friend list in two chained requests: first friends with their uids, then vids for
	 * those uids from the login service, before caching and reporting.
	 */
	public void getFriends(final FriendType friendType, final ProfileListener listener) {

		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onProfile(new ResultAPI(-7, ""), null);
			return;
		}
		HiveGraph.getInstance().getFriends(friendType,new HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
				if (resultApi.isSuccess()) {
					try {
						JSONObject obj = new JSONObject(httpClientResponse.content);

						int errorCode = obj.getInt("error_code");
						if (errorCode != 0) {
							String errorMessage = obj.optString("error_msg");
							listener.onProfile(new ResultAPI(-1, errorMessage), null);

						} else {
							JSONArray friendList = obj.optJSONArray("friend_list");
							final List<ProfileHive> profileList = new Vector<ProfileHive>();
							final List<String> uidList = new Vector<String>();
							// Used as the gameFriend value for entries that lack that flag, so
							// friends listed under the in-game type default to true.
							final boolean defaultGameFriend = friendType.equals(FriendType.IN_GAME);
							if (friendList != null && friendList.length() > 0) {
								for (int i = 0; i < friendList.length(); i++) {
									JSONObject friendObj = friendList.optJSONObject(i);

									ProfileHive profile = new ProfileHive();
									profile.uid = friendObj.optString("uid");
									profile.identifier = friendObj.optString("id");
									profile.userName = friendObj.optString("name", null);
									profile.profileImageUrl = friendObj.optString("picture");
									profile.country = friendObj.optString("country");
									profile.comment = friendObj.optString("comment", null);
									// Any nonzero is_test_account counts as a test account.
									profile.testAccount = friendObj.optInt("is_test_account") != 0;
									profile.cached = friendObj.optBoolean("cached");
									profile.assnet = friendObj.optString("assnet");
									profile.gameFriend = friendObj.optBoolean("gameFriend",defaultGameFriend);

									// The first true flag wins, checked in the order hive,
									// facebook, game, contact; an entry with none of them gets
									// DEFAULT.
									if (friendObj.optBoolean("is_hive")) {
										profile.relationRoute = HiveRelationRoute.HIVE;
									}
									else if (friendObj.optBoolean("is_facebook")) {
										profile.relationRoute = HiveRelationRoute.FACEBOOK;
									}
									else if (friendObj.optBoolean("is_game")) {
										profile.relationRoute = HiveRelationRoute.GAME;
									}
									else if (friendObj.optBoolean("is_contact")) {
										profile.relationRoute = HiveRelationRoute.CONTACT;
									}
									else {
										profile.relationRoute = HiveRelationRoute.DEFAULT;
									}

									profileList.add(profile);
									// uidList is kept index-for-index with profileList, because
									// vids are later assigned by position.
									uidList.add(profile.uid);
								}
							}

							// The vid request goes out even when the friend list is empty.
							LoginCenter.getInstance().getVid(uidList, new HttpRequestListener() {
								@Override
								public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
									if (resultApi.isSuccess()) {
										try {
											JSONObject obj = new JSONObject(httpClientResponse.content);
											Integer errno = obj.getInt("errno");
											if (errno == 0) {
												JSONArray vidArray = obj.getJSONArray("vid_list");

												int uidCount =uidList.size();
												int vidCount =vidArray.length();
												// Vids are assigned by position only when both
												// counts match. Otherwise every profile keeps an
												// unset vid but is still cached and returned.
												if (uidCount == vidCount) {
													for (int index = 0; index < vidCount; index++) {
														String vid = vidArray.getString(index);
														ProfileHive profile = profileList.get(index);
														profile.vid = vid;

													}
												}

												HiveUserCache.getInstance().addProfiles(profileList);
											} else {
												// Any nonzero errno replaces the result with code
												// -1, but the finally block still passes the built
												// profile list.
												switch (errno) {
													default:
														resultApi = new ResultAPI(-1, "");

												}
											}

										}
										catch (Exception e)
										{
											// A parse failure here is only logged; finally then
											// reports the original success result together with
											// the profiles.
											e.printStackTrace();
										}
										finally {
											listener.onProfile(resultApi, profileList);
										}
									} else {
										listener.onProfile(resultApi, null);
									}
								}
							});
						}
					}

					catch(Throwable th)
					{
						th.printStackTrace();
						// Any throwable in the first stage, including a malformed friend entry,
						// ends the call with code -99 and no list.
						listener.onProfile(new ResultAPI(-99, ""), null);
					}
				}
				else
			{
				listener.onProfile(resultApi, null);
			}
			}
		});
	}

	/**
	 * Resolves vids to full profiles on a worker thread. The listener may be null, so every exit
	 * checks it before calling.
	 */
	public void getProfiles(final String[] vidLists, final ProfileListener listener) {

		if (AuthImpl.getInstance().getIsInitialize() == false) {
			if (listener != null) {
				listener.onProfile(new ResultAPI(-7, "Hive Login Required"), null);
				return;
			}
			return;
		}

		if (vidLists == null || vidLists.length == 0) {
			if (listener != null) {
				listener.onProfile(new ResultAPI(-1, "Request vidLists is null or empty"), null);
				return;
			}
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// profile 정보와 함께 저장할 uid, vid Map을 준비합니다.
				List<String> vidList = new ArrayList<String>(Arrays.asList(vidLists));
				// Keyed by uid so the server's profiles, which carry uids, can be mapped back to
				// the vid each came from.
				Map<String, String> uidToVidMap = new ArrayMap<String,String>();

				// cache에서 프로필 정보에서 획득해서 map에 넣어줍니다.
				for (String vid : vidLists) {
					ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
					if (profile != null) {
						// List.remove(Object) removes only the first occurrence, so a vid given
						// twice leaves one copy to be resolved again.
						vidList.remove(vid);
						uidToVidMap.put(profile.uid, vid);
					}
				}

				// cache에 없는 vid에 대해 uid를 획득합니다.
				if (vidList.isEmpty() == false) {
					// A null listener makes this a blocking call whose response is read directly,
					// which is why the work runs off the caller's thread.
					HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList,null);
					ResponseGetUid getUidResponse = new ResponseGetUid(httpClientResponse.content);
					if (getUidResponse.errno != 0) {
						if (listener != null) {
							listener.onProfile(new ResultAPI(-8, getUidResponse.error), null);
						}
						return;
					}

					// uids and vids are paired by position, so the counts must agree or the call
					// fails with code -1.
					if (vidList.size() != getUidResponse.uidList.size()) {
						if (listener != null) {
							listener.onProfile(new ResultAPI(-1, "Request vidLists has not vaild vid"), null);
						}
						return;
					}

					// vid, uid를 쌍으로 맵핑합니다.
					String[] uids = getUidResponse.uidList.toArray(new String[getUidResponse.uidList.size()]);
					String[] vids = vidList.toArray(new String[vidList.size()]);
					for (int i = 0; i < uids.length; i++) {
						String uid = uids[i];
						String vid = vids[i];
						// A uid of "0" is not mapped, so its vid stays in vidList and later
						// becomes a placeholder. Example: vids a, b, c where a is cached as ua and
						// getUid returns [u2, "0"]; the map becomes {ua: a, u2: b}.
						if (!"0".equals(uid)) {
							uidToVidMap.put(uid, vid);

						}
					}
				}

				// server에 프로필 정보를 요청합니다.
				HttpClientResponse httpClientResponse = HiveGraph.getInstance().users(uidToVidMap.keySet(), null);
				ResponseUsers usersResponse = new ResponseUsers(httpClientResponse.content);
				if (usersResponse.errorCode != 0) {
					if (listener != null) {
						listener.onProfile(new ResultAPI(-8, usersResponse.errorMessage), null);
					}
					return;

				}
				// Continuing the example, the server must return exactly two profiles for the two
				// mapped uids, or the call fails with code -1.
				if (usersResponse.profileList.size() != uidToVidMap.size()) {
					if (listener != null) {
						listener.onProfile(new ResultAPI(-1, "Response profile does not match vid count"), null);
					}
					return;

				}

				// user 프로필 리스트에 vid 정보를 설정합니다.
				List<ProfileHive> resultProfileLists = new ArrayList<ProfileHive>();
				for (ProfileHive profile : usersResponse.profileList) {
					profile.vid = uidToVidMap.get(profile.uid);
					resultProfileLists.add(profile);
					// Removes b here; a was already removed in the cache pass, so only c remains
					// for a placeholder.
					vidList.remove(profile.vid);
				}

				// vid, uid 계정과 함께 cache에 저장합니다.
				HiveUserCache.getInstance().addProfiles(resultProfileLists);

				// server에서 정보를 수신하지 못한 vid 정보를 profile에 추가해줍니다.
				if (vidList.isEmpty() == false) {
					for (String vid : vidList) {
						// Placeholders carry only the vid and a null uid, so callers can tell
						// unresolved vids apart while keeping one entry per requested vid.
						ProfileHive profile =new ProfileHive();
						profile.vid = vid;
						profile.uid = null;
						resultProfileLists.add(profile);
					}
				}

				// 콜벡에 user profile 전달합니다.
				if (listener != null) {
					listener.onProfile(new ResultAPI(), resultProfileLists);
				}
			}
		}).start();
	}

	/**
	 * Sends a message on a worker thread, resolving recipient vids to uids when no uid is given.
	 */
	public void sendMessage(final MessageContent messageContent, final SendMessageListener listener) {
		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onSendMessage(new ResultAPI(-7, ""));
			return;
		}

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// This is the caller's object, so the resolved uid string written below is visible
				// to the caller afterward.
				MessageContent message = messageContent;

				// uid가 없을 경우, vid를 이용하여 uid를 획득합니다.
				if (TextUtils.isEmpty(message.uid)) {
					if (TextUtils.isEmpty(message.vid)) {
						listener.onSendMessage(new ResultAPI(-1, "uid or vid must input."));
						return;
					}

					// The vid field may list several vids separated by commas; only the whole
					// string is trimmed, not each part.
					ArrayList<String> vidList = new ArrayList<String>(Arrays.asList(TextUtils.split(message.vid.trim(), ",")));
					List<String> uidList = new ArrayList<String>();

					// cache에 uid 정보가 있으면 획득합니다.
					for (String vid : vidList.toArray(new String[vidList.size()])) {
						ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
						if (profile != null) {
							vidList.remove(vid);
							uidList.add(profile.uid);
						}
					}

					// cache에 uid 정보가 없는 경우, server에서 정보를 요청합니다.
					if (vidList.isEmpty() == false) {
						HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
						ResponseGetUid getUidResponse = new ResponseGetUid(httpClientResponse.content);

						// Server uids are added only when every remaining vid resolved. Example:
						// vids v1,v2 with v1 cached as u1 and a failed lookup gives uid "u1", so
						// only u1 is messaged.
						if (getUidResponse.errno == 0 && vidList.size() == getUidResponse.uidList.size()) {
							for (String uid : getUidResponse.uidList) {
								uidList.add(uid);
							}
						}
					}
					message.uid = TextUtils.join(",", uidList);
				}

				// uid 정보가 없으면 에러 처리 합니다.
				if (TextUtils.isEmpty(message.uid)) {
					listener.onSendMessage(new ResultAPI(-1, "uid can not found in cache or at server. you may correct value"));
					return;
				}

				// Blocking write; it passes false where sendInvitationMessage passes true.
				HttpClientResponse httpClientResponse = HiveGraph.getInstance().messageWrite(message, false, null);
				if (httpClientResponse.resultApi.isSuccess()) {
					// The parsed body's result is reported, not the transport result.
					ResponseMessageWrite messageWriteResponse = new ResponseMessageWrite(httpClientResponse.content);
					listener.onSendMessage(messageWriteResponse.resultApi);
				}
				else {
					listener.onSendMessage(httpClientResponse.resultApi);
				}

			}
		};
		(new Thread(runnable)).start();
	}

	/**
	 * Sends an invitation through a request callback. It requires uid up front and does no vid
	 * lookup.
	 */
	public void sendInvitationMessage(MessageContent messageContent, final SendMessageListener listener) {
		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onSendMessage(new ResultAPI(-7, ""));
			return;
		}

		if (TextUtils.isEmpty(messageContent.uid)) {
			listener.onSendMessage(new ResultAPI(-1, "You must input uid value."));
			return;
		}

		HiveGraph.getInstance().messageWrite(messageContent, true, new HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
				if(resultApi.isSuccess()) {
					ResponseMessageWrite messageWriteResponse = new ResponseMessageWrite(httpClientResponse.content);
					listener.onSendMessage(messageWriteResponse.resultApi);
				}
				else
			{
				listener.onSendMessage(resultApi);
			}
			}
		});
	}

	/**
	 * Builds a web URL for the dialog type on a worker thread, because uid lookups may block, then
	 * opens the dialog on the main thread.
	 */
	public void showHiveDialog(final HiveDialogType hiveDialogType, final String vid, final ShowHiveDialogListener listener) {
		if (AuthImpl.getInstance().getIsInitialize() == false) {
			listener.onShowHiveDialog(new ResultAPI(-7, ""));
			return;
		}

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);

				// First pass picks the path. Types not listed here, USER included, keep the bare
				// base URL.
				switch (hiveDialogType) {
				case HOME:
					url = url + "/home";
					break;

				case INQUIRY:
					url = url + "/inquiry";
					break;

				case CAFE:
					url = url + "/cafe";
					break;

				case GAME:
					url = url +"/game";
					break;

				case MESSAGE:
					// MESSAGE replaces the base with a different URL key instead of appending to
					// it.
					url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_WEB);
					url = url + "/message";
					if (TextUtils.isEmpty(vid) == false) {
						String uid = "";
						ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
						if (profile == null) {

							List<String> vidList = Arrays.asList(vid);
							HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
							ResponseGetUid getUidResponse = new ResponseGetUid(httpClientResponse.content);
							if (getUidResponse.errno == 0 && getUidResponse.uidList.size() == 1) {
								uid = getUidResponse.uidList.get(0);
							}
						} else {
							uid = profile.uid;
						}
						if (TextUtils.isEmpty(uid) == false) {
							// When the uid cannot be resolved, the URL stays at the message root
							// instead of one conversation.
							url = url + "/view/" + uid;
						}
						Log.i("SOCIAL_URL_TEST", url);
					}
					break;
					default:
						break;
				}
				// Second pass handles only USER, appending /profile and the uid, if resolved, to
				// the base left by the first pass; other types pass through unchanged.
				switch (hiveDialogType) {
				case USER:
					url = url + "/profile";
					if (TextUtils.isEmpty(vid) == false) {
						String uid = "";
						ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
						if (profile == null) {

							List<String> vidList = Arrays.asList(vid);
							HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
							ResponseGetUid getUidResponse = new ResponseGetUid(httpClientResponse.content);
							if (getUidResponse.errno == 0 && getUidResponse.uidList.size() == 1) {
								uid = getUidResponse.uidList.get(0);
							}
						} else {
							uid = profile.uid;
						}
						if (TextUtils.isEmpty(uid) == false) {
							url = url + "/" + uid;
						}
					}
					break;
				}

				// Copied into a final variable so the main-thread runnable can capture it.
				final String destUrl = new String(url);
				Log.i("SOCIAL_URL_TEST", url);
				// UI Thread 접근해서 Dialog open
				Android.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						SocialDialog sd=new SocialDialog(destUrl, true, listener);
						sd.show();
					}
				});
			}
		};

		(new Thread(runnable)).start();
	}
	/**
	 * Requests the message notification count and reports the badge, or null with the transport
	 * result on failure.
	 */
	public void getBadgeInfo(final SocialBadgeListener listener){
		HiveGraph.getInstance().messageNotiCount(new HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI resultApi, HttpClientResponse httpClientResponse) {
				if(resultApi.isSuccess())
				{
					ResponseMessageNotiCount response = new ResponseMessageNotiCount(httpClientResponse.content);
					listener.onSocialBadge(response.resultApi, response.badge);
				}else{
					listener.onSocialBadge(resultApi, null);
				}
			}
		});
	}

	/**
	 * Forwards platform results to the request manager; the activity argument is not passed on.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		ActivityRequestManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
		ActivityRequestManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Request returns true when the request was started and should wait for a result; RequestCode
	 * is used to match incoming results.
	 */
	public interface ActivityRequest {
		boolean Request();
		int RequestCode();
	}
	public interface ActivityResult extends ActivityRequest{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	public interface PermissionsResult extends ActivityRequest{
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
	public interface CallbackResult extends ActivityRequest{
		void onCallback(int requestCode, Object result);
	}

	public static class ActivityRequestManager{
		/**
		 * Static list shared by all callers, holding requests that are still waiting for a result.
		 */
		static List<ActivityRequest> tasks = new ArrayList<>();

		public static void sendRequest(ActivityRequest activityRequest){
			// Only requests whose Request call returns true are kept; others are never registered.
			if(activityRequest.Request()) {
				tasks.add(activityRequest);
			}
		}
		public static void removeRequest(ActivityRequest activityRequest){
			if(activityRequest != null) {
				tasks.remove(activityRequest);
			}
		}

		public static void onActivityResult(int requestCode, int resultCode, Intent data){
			// Loops over an array snapshot so matched tasks can be removed during the loop. Every
			// ActivityResult with a matching code gets the result once and is then dropped.
			for(Object task : tasks.toArray()){
				if(ActivityResult.class.isInstance(task)) {
					ActivityResult tar = (ActivityResult) task;
					if(requestCode == tar.RequestCode()){
						Logger.i("<"+tar.getClass().getName()+">");
						tar.onActivityResult(requestCode, resultCode, data);
						tasks.remove(tar);
					}
				}
			}
		}

		public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
			// Same one-shot dispatch as above, for permission results, applied only to
			// PermissionsResult tasks.
			for(Object task : tasks.toArray()){
				if(PermissionsResult.class.isInstance(task)) {
					PermissionsResult tar = (PermissionsResult) task;
					if(requestCode == tar.RequestCode()){
						tar.onRequestPermissionsResult(requestCode, permissions, grantResults);
						tasks.remove(tar);
					}
				}
			}
		}
	}
}
