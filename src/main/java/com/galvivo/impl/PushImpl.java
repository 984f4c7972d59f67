/*
 * Registers the app for remote push and manages push settings, behind one eagerly created
 * instance. initialize asks the server for a sender ID and saves it in the Property store. It adds
 * that ID to the caller's extra IDs, removes duplicates and sorts them, then compares the result
 * with the stored IDs. If they match and a registration ID already exists, that ID is saved and
 * reported to the server through registerToken; otherwise GCM registration starts again. The other
 * methods handle local pushes through PushManager, read or write remote push consent and copy it
 * into properties, and pass activity lifecycle events on.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.push.GCMRegistrar;
import com.galvivo.impl.push.PushConfig;
import com.galvivo.impl.push.PushManager;
import com.galvivo.impl.push.PushNetwork;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PushImpl
{
	private static final PushImpl pushImpl = new PushImpl();
	/**
	 * Sender ID from the latest server response; it is set inside the asynchronous callback, so it
	 * stays null until that response arrives.
	 */
	public String senderID;
	/**
	 * Extra sender IDs from the last initialize call; the callback reads this field later, so a
	 * second call made before the response arrives replaces the IDs it will merge.
	 */
	public String[] extendedSenderIDs = null;
	/**
	 * Sorted, duplicate-free IDs from the last merge; this is the array compared with the stored
	 * IDs and passed to GCM.
	 */
	public String[] uniqueSenderIDs = null;
	private PushImpl()
	{
	}

	/**
	 * Before returning the singleton, fills in the app ID from the package name when none is set,
	 * so every caller sees a configured app ID.
	 */
	public static PushImpl getInstance()
	{
		if (TextUtils.isEmpty(Configuration.getAppId()))
		{
			Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
		}
		return pushImpl;
	}
	/**
	 * 获取服务器senderID并注册GCM
	 * @param senderIDs 额外的senderID
	 */
	public void initialize(String[] senderIDs)
	{
		Logger.getCallMethodName(2);
		final Context context = Configuration.getContext();
		// Creating the manager hands the pushes received so far to the engagement listener.
		PushManager.getInstance(context);
		// An empty or null array is only logged; initialize still fetches the server sender ID.
		if (senderIDs == null || senderIDs.length == 0)
		{
			Logger.i(Push.TAG, "No senderIds. This is not error.");
		}
		Logger.i(Push.TAG, "senderIds : " + Arrays.toString(senderIDs));
		extendedSenderIDs = senderIDs;
		PushNetwork.getInstance().sender(new HttpClient.HttpRequestListener()
		{

			@Override
			public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse)
			{

				if (!resultAPI.isSuccess())
				{
					// 获取故障
					Logger.w(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.sender> failed : " + resultAPI.toString());
				} else
				{
					// 返回response
					PushNetwork.ResponseSender serverRes = new PushNetwork.ResponseSender(httpClientResponse.content);
					Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + serverRes.toString());
					senderID = serverRes.sender;
					if (!Property.getInstance().isLoaded())
					{
						Property.getInstance().loadProperties(Configuration.getContext());
					}
					// The sender ID is saved even when it is empty, because the emptiness check
					// comes after the write.
					Property.getInstance().setValue("push.senderid", senderID);
					Property.getInstance().writeProperties(Configuration.getContext());
					if (!TextUtils.isEmpty(senderID))
					{
						try
						{
							// 运行并检测GCM错误
							GCMRegistrar.checkDevice(context);
							GCMRegistrar.checkManifest(context);

							// 已注册的 Registration ID
							final String regid = GCMRegistrar.getRegistrationId(context);

							// senderIDs
							final String[] oldSenderIDs = PushConfig.loadSenderIDs(context);
							final String[] senderIDs;
							// Adds the server ID to the end of the extra IDs, for example
							// {"a","b"} plus "c" gives {"a","b","c"}; with no extra IDs the array
							// is just {"c"}.
							if (extendedSenderIDs != null && extendedSenderIDs.length != 0)
							{
								String[] newIDs = Arrays.copyOf(extendedSenderIDs, extendedSenderIDs.length + 1);
								newIDs[newIDs.length - 1] = senderID;
								senderIDs = newIDs;
							} else
							{
                                senderIDs = new String[] { senderID };
							}

							try
							{
								// 去重
								Set<String> set = new HashSet<String>(Arrays.asList(senderIDs));
								uniqueSenderIDs = set.toArray(new String[0]);
								Logger.i(Push.TAG, "set unique SenderIDs : " + Arrays.toString(uniqueSenderIDs));
							} catch (Exception e)
							{
								Logger.w(Push.TAG, "Wrong SenderIDs : " + e.toString());
							}

							// 排序
							Arrays.sort(uniqueSenderIDs);

							Logger.i(Push.TAG, "registrationAccount - RegistrationId : " + regid);
							Logger.i(Push.TAG, "registrationAccount - old senderIDs : " + Arrays.toString(oldSenderIDs));
							Logger.i(Push.TAG, "registrationAccount - new senderIDs : " + Arrays.toString(uniqueSenderIDs));
							boolean isArraysEquals = Arrays.equals(uniqueSenderIDs, oldSenderIDs);
							Logger.i(Push.TAG, "registrationAccount - isArraysEquals : " + isArraysEquals);
							// An existing registration ID is reused only when it is non-empty and
							// the sorted IDs equal the stored ones; any other case re-registers.
							if ((!TextUtils.isEmpty(regid) && isArraysEquals) || uniqueSenderIDs.length == 0)
							{
								if (!TextUtils.isEmpty(regid))
								{
									if (!Property.getInstance().isLoaded())
									{
										Property.getInstance().loadProperties(context);
									}
									Property.getInstance().setValue("push.regid_gcm", regid);
									Property.getInstance().writeProperties(context);
									registerToken();
								}
							} else
							{
								Logger.i(Push.TAG, "registrationAccount : regist");
								// Registers with every merged sender ID, so a change to the sender
								// set, or a missing registration ID, triggers a new GCM
								// registration.
								GCMRegistrar.register(context, uniqueSenderIDs);
							}

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/**
	 * 向hive server注册token
	 */
	public void registerToken()
	{
		Logger.getCallMethodName(2);
		// The server response is only parsed and logged; no caller is notified whether the token
		// report succeeded.
		PushNetwork.getInstance().token_reg(new HttpClient.HttpRequestListener()
		{
			@Override
			public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse)
			{
				if (!resultAPI.isSuccess())
				{
					// 获取故障
					Logger.w(Push.TAG, "[PushImpl::registerToken] <PushNetwork.token_reg> failed : " + resultAPI.toString());

				} else
				{
					// 返回response
					PushNetwork.ResponseTokenReg serverRes = new PushNetwork.ResponseTokenReg(httpClientResponse.content);
					Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + serverRes.toString());
				}
			}
		});
	}

	/**
	 * 注册本地推动
	 * @param localPush
	 * @param listener
	 */
	public void registerLocalPush(Push.LocalPush localPush, Push.LocalPushListener listener)
	{
		String fMethod = Logger.getCallMethodName(2);
		final Context context = Configuration.getContext();
		// A null listener is allowed; the registration still happens and only the callbacks are
		// skipped.
		if (listener == null)
		{
			Logger.i(Push.TAG, "No PushRegisterListener.");
		}
		// A null localPush returns a -1 result and stops before PushManager is touched.
		if (localPush == null)
		{
			Logger.i(Push.TAG, "No LocalPush Data");
			Logger.apiCallbackLog(Push.TAG, fMethod, new ResultAPI(-1,"No LocalPush Data").toString());
			if (listener != null)
			{
				listener.onRegisterLocalPush(new ResultAPI(-1,"No LocalPush Data"), localPush);
			}
			return;
		}
		// The listener gets success right after PushManager accepts the JSON, within this call and
		// not from a later callback.
		PushManager.getInstance(context).registerLocalpush(localPush.toJSON());
		Logger.apiCallbackLog(Push.TAG, fMethod, new ResultAPI().toString());
		if (listener != null)
		{
			listener.onRegisterLocalPush(new ResultAPI(), localPush);
		}
	}

	public void unregisterLocalPush(int id)
	{
		final Context context = Configuration.getContext();
		PushManager.getInstance(context).unRegisterLocalpush(id);
	}

	/**
	 * Fetches the ad and night consent flags from the server. The listener is called with no null
	 * check in both branches, so callers must pass one.
	 */
	public void getRemotePush(Push.RemotePushListener listener)
	{
		String fMethod = Logger.getCallMethodName(2);
		PushNetwork.getInstance().agree_v1_get(new HttpClient.HttpRequestListener()
		{

			@Override
			public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse)
			{
				if (!resultAPI.isSuccess())
				{
					// 获取故障
					Logger.w(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.agree_v1_get> failed : " + resultAPI.toString());
					Logger.apiCallbackLog(Push.TAG, fMethod, resultAPI.toString());
					// On failure the listener gets the server's ResultAPI and a null RemotePush,
					// and no properties are written.
					listener.onPushToken(resultAPI, null);

				} else
				{
					// 返回response
					PushNetwork.ResponseAgreeV1Get serverRes = new PushNetwork.ResponseAgreeV1Get(httpClientResponse.content);
					Logger.i(Push.TAG, "[PushNetwork::ResponseAgreeV1Get] " + serverRes.toString());
					Boolean temp_ad_push = serverRes.ad_push;
					Boolean temp_night_push = serverRes.night_push;

					if (!Property.getInstance().isLoaded())
					{
						Property.getInstance().loadProperties(Configuration.getContext());
					}
					// The Boolean flags are stored as their toString text, "true" or "false",
					// under the same keys setRemotePush writes.
					Property.getInstance().setValue("push.use_notice", temp_ad_push.toString());
					Property.getInstance().setValue("push.use_notice_night", temp_night_push.toString());
					Property.getInstance().writeProperties(Configuration.getContext());

					Push.RemotePush remotePush = new Push.RemotePush(temp_ad_push, temp_night_push);
					Logger.apiCallbackLog(Push.TAG, fMethod, new ResultAPI().toString());
					listener.onPushToken(new ResultAPI(), remotePush);
				}
			}
		});
	}

	public void setRemotePush(Push.RemotePush remotePush, Push.RemotePushListener listener)
	{
		String fMethod = Logger.getCallMethodName(2);
		// A null remotePush is reported at once with a -1 result, and no request is sent.
		if (remotePush == null)
		{
			Logger.i(Push.TAG, "No pushToken");
			Logger.apiCallbackLog(Push.TAG, fMethod,new ResultAPI(-1,"No pushToken").toString());
			listener.onPushToken(new ResultAPI(-1,"No pushToken"), remotePush);
		} else
		{
			PushNetwork.getInstance().agree_v1_set(remotePush, new HttpClient.HttpRequestListener()
			{

				@Override
				public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse)
				{

					if (!resultAPI.isSuccess())
					{
						// 获取故障
						Logger.w(Push.TAG, "[PushImpl::setPushToken] <PushNetwork.agree_v1_set> failed : " + resultAPI.toString());
						Logger.apiCallbackLog(Push.TAG, fMethod, resultAPI.toString());
						listener.onPushToken(resultAPI, remotePush);
					} else
					{
						// 返回response
						PushNetwork.ResponseAgreeV1Set serverRes = new PushNetwork.ResponseAgreeV1Set(httpClientResponse.content);
						Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + serverRes.toString());
						if (!Property.getInstance().isLoaded())
						{
							Property.getInstance().loadProperties(Configuration.getContext());
						}
						// The saved flags come from the caller's remotePush, not from the parsed
						// server response, and are written only after the server reports success.
						Property.getInstance().setValue("push.use_notice", String.valueOf(remotePush.isAgreeNotice));
						Property.getInstance().setValue("push.use_notice_night", String.valueOf(remotePush.isAgreeNight));
						Property.getInstance().writeProperties(Configuration.getContext());
						Logger.apiCallbackLog(Push.TAG, fMethod, new ResultAPI().toString());
						listener.onPushToken(new ResultAPI(), remotePush);
					}
				}

			});
		}
	}

	/**
	 * Resets the app badge count to 0 when the activity is created.
	 */
	public void onCreate(Activity activity)
	{
		PushConfig.setBadge(activity, 0);
	}

	public void onResume(Activity activity)
	{
		// Passes the resume to PushManager's static hook; no instance is needed.
		PushManager.onResume();
	}

	public void onPause(Activity activity)
	{
		PushManager.onPause();
	}

	public void onDestroy(Activity activity)
	{
		// Passes the activity to GCMRegistrar so it can release its per-activity state on destroy.
		GCMRegistrar.onDestroy(activity);
	}
}
