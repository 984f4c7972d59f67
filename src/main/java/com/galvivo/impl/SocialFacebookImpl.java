/*
 * Wraps the Facebook Android SDK in one shared instance so callers can read the player's profile
 * and friend ids, send game requests, show an invitation dialog and share a link. Each public
 * operation first checks for a current access token. Without one, it starts a web login with read
 * permissions; once that login returns a token, it calls itself again, and a login cancel or error
 * goes to the same listener. Graph requests and dialogs are started on the main thread. Login and
 * the dialogs go through ActivityRequestManager, which hands the activity result to the single
 * shared CallbackManager so the FacebookCallback registered there fires. Results reach the caller
 * as a ResultAPI, and SDK exceptions are turned into one by exceptionToResultAPI.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookServiceException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook.PostFacebookListener;
import com.galvivo.SocialFacebook.ProfileFacebook;
import com.galvivo.SocialFacebook.ProfileListener;
import com.galvivo.SocialFacebook.SendMessageFacebookListener;
import com.galvivo.SocialFacebook.ShowInvitationDialogListener;
import com.galvivo.SocialFacebook.SocialFacebookMessage;
import com.galvivo.SocialFacebook.SocialFacebookPostContents;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl.ActivityRequestManager;
import com.galvivo.impl.SocialHiveImpl.ActivityResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private and the only instance is built in the static initializer.
 * That instance owns the CallbackManager and the cached token shared by all operations.
 */
public class SocialFacebookImpl {
	private static final String TAG = SocialFacebookImpl.class.getSimpleName();
	
	/**
	 * Created when the class is loaded, so SDK initialization runs then.
	 * Configuration.getContext() must already return a usable context at that point.
	 */
	private static final SocialFacebookImpl socialFacebookImpl;
	static {
		socialFacebookImpl = new SocialFacebookImpl();
	}
	public static SocialFacebookImpl getInstance() {
		return socialFacebookImpl;
	}
	
	/**
	 * Cached copy of the SDK's current token. It is refreshed by isConnected and getAccessToken,
	 * and set by tryCreateAccessTokenFromIntent. The Graph requests in getMyProfile and getFriends
	 * are built with it, so isConnected has to run just before them.
	 */
	private AccessToken currentAccessToken;
	
	/**
	 * The one manager that login, game request and share callbacks register on. Each
	 * ActivityResult below forwards its activity result here so the SDK can dispatch by request
	 * code.
	 */
	private CallbackManager callbackManager;
	
	private SocialFacebookImpl() {
		this.facebookSdkInitialize();
	}
	
	/**
	 * Fetches the logged-in user's own /me record and delivers it to the listener as a list
	 * holding exactly one profile. If no token is present, it logs in first and then retries.
	 */
	public void getMyProfile(final ProfileListener listener) {
		if (this.isConnected()) {
			Bundle parameters = new Bundle();
			// The nested picture{url} field makes the response hold the image under
			// picture.data.url, which is the path read below.
			parameters.putString("fields", "id,about,email,gender,name,picture{url},verified,locale,name_format,first_name,last_name");
			
			GraphRequest tempRequest = new GraphRequest(currentAccessToken, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					ResultAPI result = null;
					List<ProfileFacebook> profiles = null;
					if (null == response.getError()) {
						ProfileFacebook profile = new ProfileFacebook();
						JSONObject json = response.getJSONObject();
						
						// optString yields "" rather than throwing when a field is absent, for
						// example an email the user did not grant. Missing fields therefore become
						// empty strings, not nulls.
						profile.uid				= json.optString("id");
						profile.email			= json.optString("email");
						profile.gender			= json.optString("gender");
						String locale			= json.optString("locale"); // en_US
						// For "en_US" this gives language "en" and country "US". optString returns
						// "" for a missing key, which gives language "" and country null.
						profile.country			= (locale != null && locale.split("_").length > 1) ? locale.split("_")[1] : null;
						profile.language		= (locale != null) ? locale.split("_")[0] : null;
						profile.username		= json.optString("name");
						profile.bio				= json.optString("about");
						// getJSONObject and getString throw JSONException when any step of
						// picture.data.url is missing. In that case the URL falls back to "" and
						// the profile is still returned.
						try {
							profile.profileImageUrl	= json.getJSONObject("picture").getJSONObject("data").getString("url");
						} catch (JSONException e) {
							e.printStackTrace();
							profile.profileImageUrl = "";
						}
						
						profiles = new ArrayList<>();
						profiles.add(profile);
						
						// The no-argument ResultAPI marks success. Profiles stay null on every
						// error path below.
						result = new ResultAPI();
					} else {
						// An SDK exception is mapped through exceptionToResultAPI. An error
						// without one is reported as -1 with the raw response text.
						FacebookException e = response.getError().getException();
						if (null != e) {
							result = exceptionToResultAPI(e);
						} else {
							result = new ResultAPI(-1, response.getRawResponse());
						}
					}
					listener.onProfile(result, profiles);
				}
			});
			
			// The request is only built here. Its async execution is started from the main thread.
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					tempRequest.executeAsync();
				}
			});
		} else {
			// After a successful login the method calls itself, and isConnected then picks up the
			// new token.
			this.connect(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.i("Facebook getMyProfile(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (null != loginResult.getAccessToken()) {
					}
					getMyProfile(listener);
				}
				
				@Override
				public void onCancel() {
					Logger.i("Facebook getMyProfile(LoginResult)-onCancel");
					// Login cancel and error are both reported with a null profile list.
					ResultAPI result = new ResultAPI(-6, "Login is canceled!");
					listener.onProfile(result, null);
				}

				@Override
				public void onError(FacebookException e) {
					Logger.i("Facebook getMyProfile(LoginResult)-onError(FacebookException:" + e + ")");
					
					ResultAPI result = new ResultAPI(-99, "Login failed! : " + e.getMessage());
					listener.onProfile(result, null);
				}				
			});
		}
	}
	
	/**
	 * Collects the ids of the user's friends across every page of the friends edge. It returns one
	 * ProfileFacebook per friend, with only uid filled.
	 */
	public void getFriends(final ProfileListener listener) {
		if (this.isConnected()) {
			GraphRequest tempRequest = GraphRequest.newMyFriendsRequest(currentAccessToken, new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray jsonArray, GraphResponse response) {
					ResultAPI result = null;
					List<ProfileFacebook> profiles = null;
					if (null == response.getError()) {
						profiles = new ArrayList<>();
						while (true) {
							// Reads the id of each entry in the current page. The first page
							// arrives as the callback's jsonArray; later pages come from the data
							// array assigned below.
							for (int i = 0, size = jsonArray.length(); i < size; ++i) {
								ProfileFacebook profile = new ProfileFacebook();
								profile.uid	= jsonArray.optJSONObject(i).optString("id");
								profiles.add(profile);
							}
							
							// getRequestForPagedResults gives null once there is no next page,
							// which ends the loop.
							GraphRequest nextPage = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
							if (null == nextPage) {
								break;
							} else {
								// executeAndWait blocks the thread running this callback until
								// that page request completes; its ids are read on the next pass.
								response = nextPage.executeAndWait();
								if (null != response.getError()) {
									break;
								}
								jsonArray = response.getJSONObject().optJSONArray("data");
							}
						}
						// Here response is either the last page fetched, which succeeded, or the
						// page whose request failed. For example, if pages 1 and 2 load but page 3
						// fails, the ids already collected are discarded and the listener gets the
						// error with a null list.
						if (null == response.getError()) {
							result = new ResultAPI();
						} else {
							FacebookException e = response.getError().getException();
							result = (null != e) ? exceptionToResultAPI(e) : new ResultAPI(-1, response.getRawResponse());
							profiles = null;
						}
					} else {
						FacebookException e = response.getError().getException();
						if (null != e) {
							result = exceptionToResultAPI(e);
						} else {
							result = new ResultAPI(-1, response.getRawResponse());
						}
					}
					listener.onProfile(result, profiles);
				}
			});
			
			// The fields and limit parameters are set after the request is built. Only ids are
			// asked for, up to 5000 per page.
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id");
			parameters.putString("limit", "5000");
			tempRequest.setParameters(parameters);
			
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					tempRequest.executeAsync();
				}
			});
		} else {
			// Only a login that returns a token leads to a retry of getFriends.
			this.connect(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.i("Facebook getFriends(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (null != loginResult.getAccessToken()) {
						getFriends(listener);
					}
				}
				
				@Override
				public void onCancel() {
					Logger.i("Facebook getFriends(LoginResult)-onCancel");
					ResultAPI result = new ResultAPI(-6, "Login is canceled!");
					listener.onProfile(result, null);
				}

				@Override
				public void onError(FacebookException e) {
					Logger.i("Facebook getFriends(LoginResult)-onError(FacebookException:" + e + ")");
					
					ResultAPI result = new ResultAPI(-99, "Login failed! : " + e.getMessage());
					listener.onProfile(result, null);
				}				
			});
		}
	}
	
	/**
	 * Opens a game request dialog with the given message, title and data. On success the listener
	 * gets code 0 with an empty message; cancel and errors map as elsewhere.
	 */
	public void sendMessageFacebook(final SocialFacebookMessage content, final SendMessageFacebookListener listener) {
		if (this.isConnected()) {
			final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					String requestId = result.getRequestId();
					List<String> requestRecipients = result.getRequestRecipients();
					
					ResultAPI resultAPI = new ResultAPI(0, "");
					listener.onSendMessageFacebook(resultAPI);
				}
				
				@Override
				public void onCancel() {
					ResultAPI resultAPI = new ResultAPI(-6, "user canceled");
					listener.onSendMessageFacebook(resultAPI);
				}
				
				@Override
				public void onError(FacebookException error) {
					ResultAPI resultAPI = exceptionToResultAPI(error);
					listener.onSendMessageFacebook(resultAPI);
				}
			};
			
			// The dialog needs the main thread and an activity. ActivityRequestManager calls
			// Request to show it and routes the matching activity result back through
			// onActivityResult.
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ActivityRequestManager.sendRequest(new ActivityResult() {
						private GameRequestDialog requestDialog;
						
						@Override
						public int RequestCode() {
							// requestDialog is assigned only in Request, so this value depends on
							// Request having run first.
							return requestDialog.getRequestCode();
						}
						
						@Override
						public boolean Request() {
							requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());
							
							GameRequestContent.Filters filters = GameRequestContent.Filters.APP_USERS;
							GameRequestContent.Builder builder = new GameRequestContent.Builder()
								.setMessage(content.message)
								.setTitle(content.dialogTitle)
								.setData(content.data);
							// A non-empty recipients array addresses those ids directly. When it
							// is null or empty, the APP_USERS filter lets the user pick among
							// friends who use the app. For example, {"123"} targets that one id,
							// while {} falls back to the filter.
							if (null != content.recipients && content.recipients.length > 0) {
								builder.setRecipients(Arrays.asList(content.recipients));
							} else {
								builder.setFilters(filters);
							}
							GameRequestContent gameRequestContent = builder.build();
							
							// Registering on the shared callbackManager ties this dialog's request
							// code to gameRequestCallback, which the forwarded onActivityResult
							// call then triggers.
							requestDialog.registerCallback(callbackManager, gameRequestCallback);
							
							requestDialog.show(gameRequestContent);
							
							return true;
						}
						
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							callbackManager.onActivityResult(requestCode, resultCode, data);
						}
					});
				}
			});
		} else {
			this.connect(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.i("Facebook sendMessageFacebook(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (null != loginResult.getAccessToken()) {
						sendMessageFacebook(content, listener);
					}
				}
				
				@Override
				public void onCancel() {
					Logger.i("Facebook sendMessageFacebook(LoginResult)-onCancel");
					ResultAPI result = new ResultAPI(-6, "Login is canceled!");
					listener.onSendMessageFacebook(result);
				}

				@Override
				public void onError(FacebookException e) {
					Logger.i("Facebook sendMessageFacebook(LoginResult)-onError(FacebookException:" + e + ")");
					
					ResultAPI result = new ResultAPI(-99, "Login failed! : " + e.getMessage());
					listener.onSendMessageFacebook(result);
				}				
			});
		}
	}
	
	/**
	 * Shares the flow of sendMessageFacebook, but always uses the APP_NON_USERS filter and passes
	 * the chosen recipient ids to the listener on success.
	 */
	public void showInvitationDialog(final SocialFacebookMessage content, final ShowInvitationDialogListener listener) {
		if (this.isConnected()) {
			final FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					List<String> requestRecipients = result.getRequestRecipients();
					
					ResultAPI resultAPI = new ResultAPI(0, "");
					
					listener.onShowInvitationDialog(resultAPI, requestRecipients);
				}
				
				@Override
				public void onCancel() {
					ResultAPI resultAPI = new ResultAPI(-6, "user canceled");
					listener.onShowInvitationDialog(resultAPI, null);
				}
				
				@Override
				public void onError(FacebookException error) {
					ResultAPI resultAPI = exceptionToResultAPI(error);
					listener.onShowInvitationDialog(resultAPI, null);
				}
			};
			
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ActivityRequestManager.sendRequest(new ActivityResult() {
						private GameRequestDialog requestDialog;
						
						@Override
						public int RequestCode() {
							return requestDialog.getRequestCode();
						}
						
						@Override
						public boolean Request() {
							requestDialog = new GameRequestDialog(HiveActivity.getRecentActivity());
							
							GameRequestContent gameRequestContent = new GameRequestContent.Builder()
								.setMessage(content.message)
								.setTitle(content.dialogTitle)
								.setData(content.data)
								.setFilters(GameRequestContent.Filters.APP_NON_USERS)
								.build();
							
							requestDialog.registerCallback(callbackManager, gameRequestCallback);
							
							requestDialog.show(gameRequestContent);
							
							return true;
						}
						
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							callbackManager.onActivityResult(requestCode, resultCode, data);
						}
					});
				}
			});
		} else {
			this.connect(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.i("Facebook showInvitationDialog(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (null != loginResult.getAccessToken()) {
						showInvitationDialog(content, listener);
					}
				}
				
				@Override
				public void onCancel() {
					Logger.i("Facebook showInvitationDialog(LoginResult)-onCancel");
					ResultAPI result = new ResultAPI(-6, "Login is canceled!");
					listener.onShowInvitationDialog(result, null);
				}

				@Override
				public void onError(FacebookException e) {
					Logger.i("Facebook showInvitationDialog(LoginResult)-onError(FacebookException:" + e + ")");
					
					ResultAPI result = new ResultAPI(-99, "Login failed! : " + e.getMessage());
					listener.onShowInvitationDialog(result, null);
				}				
			});
		}
	}
	
	/**
	 * Shares a link through the SDK share dialog. Its description, title, image URL and content
	 * URL come from content.
	 */
	public void postFacebook(final SocialFacebookPostContents content, final PostFacebookListener listener) {
		if (this.isConnected()) {
			final FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result shareResult) {
					ResultAPI result = null;
					String postId = shareResult.getPostId();
					// When the token holds publish_actions, a success with no post id is reported
					// as a cancel. Otherwise the post id is passed as the message, so without that
					// permission a null id gives ResultAPI(0, null).
					if(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions") && postId == null){
						result = new ResultAPI(-6, "user canceled");
					} else {
						result = new ResultAPI(0, postId);
					}
					listener.onPostFacebook(result);
				}
				
				@Override
				public void onCancel() {
					ResultAPI resultAPI = new ResultAPI(-6, "user canceled");
					listener.onPostFacebook(resultAPI);
				}
				
				@Override
				public void onError(FacebookException error) {
					ResultAPI resultAPI = exceptionToResultAPI(error);
					listener.onPostFacebook(resultAPI);
				}
			};

			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ActivityRequestManager.sendRequest(new ActivityResult() {
						private ShareDialog shareDialog;
						
						@Override
						public int RequestCode() {
							return shareDialog.getRequestCode();
						}
						
						@Override
						public boolean Request() {
							boolean isShown = true;
							ShareLinkContent linkContent = new ShareLinkContent.Builder()
								.setContentDescription(content.contentDescription)
								.setContentTitle(content.title)
								.setImageUrl(Uri.parse(content.imageURL))
								.setContentUrl(Uri.parse(content.contentURL))
								.build();
							
							// If the share dialog cannot display link content, the listener gets
							// -2 directly and Request returns false. shareDialog then stays null
							// and no callback is registered.
							if (ShareDialog.canShow(linkContent.getClass())) {
								shareDialog = new ShareDialog(HiveActivity.getRecentActivity());
								shareDialog.registerCallback(callbackManager, callback);
								shareDialog.show(linkContent);
							} else {
								ResultAPI resultAPI = new ResultAPI(-2, "client not supported");
								listener.onPostFacebook(resultAPI);
								isShown = false;
							}
							return isShown;
						}
						
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							callbackManager.onActivityResult(requestCode, resultCode, data);
						}
					});
				}
			});
		} else {
			this.connect(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.i("Facebook postFacebook(LoginResult)-onSuccess(result:" + loginResult + ")");
					if (null != loginResult.getAccessToken()) {
						postFacebook(content, listener);
					}
				}
				
				@Override
				public void onCancel() {
					Logger.i("Facebook postFacebook(LoginResult)-onCancel");
					ResultAPI result = new ResultAPI(-6, "Login is canceled!");
					listener.onPostFacebook(result);
				}

				@Override
				public void onError(FacebookException e) {
					Logger.i("Facebook postFacebook(LoginResult)-onError(FacebookException:" + e + ")");
					
					ResultAPI result = new ResultAPI(-99, "Login failed! : " + e.getMessage());
					listener.onPostFacebook(result);
				}				
			});
		}
	}
	
    /**
     * Reads only the SDK's current token. Unlike isConnected, it does not update the instance's
     * cached token and can be called without the instance.
     */
    public static boolean isLogin() {
    	return (null != AccessToken.getCurrentAccessToken());
    }
	/**
	 * Besides answering whether a token exists, it refreshes currentAccessToken, which the Graph
	 * requests in this class rely on.
	 */
	public boolean isConnected() {
		this.currentAccessToken = AccessToken.getCurrentAccessToken();
		return (null != this.currentAccessToken);
	}
	
	/*
	 * 페이스북으로부터 받아야 하는 정보는 아래와 같다
	 * * 프로필사진, 닉네임, 이메일 아이디
	 */
	private void connect(final FacebookCallback<LoginResult> loginCallback) {
		// Callers reach connect only after isConnected returned false. On this branch the login
		// callback is never called.
		if(this.isConnected()) {
			// 이전 로그인이 성공한 이력이 있는 경우
			AccessToken.refreshCurrentAccessTokenAsync();
			// With a token already present, the refresh is started and only logged.
			Logger.i("Facebook session is already opened!");
		}
		else {
			// Login goes through ActivityRequestManager so the login activity's result comes back
			// to callbackManager. It is identified by the SDK's Login request code.
			Android.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					ActivityRequestManager.sendRequest(new ActivityResult() {
						@Override
						public int RequestCode() {
							return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
						}
						
						@Override
						public boolean Request() {
							Activity activity = HiveActivity.getRecentActivity();
							List<String> permissions = Arrays.asList(
								"public_profile",
								"user_friends",
								"email"
							);
							// The callback is registered before the login starts, so the result
							// forwarded in onActivityResult below reaches loginCallback. WEB_ONLY
							// makes the SDK use its web login flow, asking for public_profile,
							// user_friends and email.
							LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
							LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
							LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
							Logger.i("socialFacebookImpl-conncet-openForRead()");
							return true;
						}
						
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							callbackManager.onActivityResult(requestCode, resultCode, data);
						}
					});
				}
			});
		}
	}
	
	/**
	 * logOut clears the SDK's current token, so the next isConnected returns false and the next
	 * operation starts a login.
	 */
	public void disconnect() {
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Returns the raw token string, or null when no one is logged in, and refreshes the cached
	 * token on the way.
	 */
	public String getAccessToken() {
		this.currentAccessToken = AccessToken.getCurrentAccessToken();
		return (null != this.currentAccessToken) ? this.currentAccessToken.getToken() : null;
	}
	
	/**
	 * The application id the SDK was configured with.
	 */
	public String getApplicationId() {
		return FacebookSdk.getApplicationId();
	}
	
	/**
	 * Initializes the SDK once. On API levels below 11 it first installs an executor: 5 core
	 * threads, up to 128 threads, idle extra threads kept 1 second, and a queue bounded at 10.
	 * Once 5 threads are busy, tasks queue up to 10 before extra threads are created. Past 128
	 * busy threads with a full queue, the default ThreadPoolExecutor policy rejects further tasks.
	 */
	private void facebookSdkInitialize() {
		if (!FacebookSdk.isInitialized()) {
			if (Build.VERSION.SDK_INT < 11) {
				final int CORE_POOL_SIZE = 5;
				final int MAXIMUM_POOL_SIZE = 128;
				final int KEEP_ALIVE_TIME = 1;
				BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(10);
				final ThreadFactory threadFactory = new ThreadFactory() {
					private final AtomicInteger counter = new AtomicInteger(0);
					public Thread newThread(Runnable runnable) {
						// Threads are named FacebookSdk #1, FacebookSdk #2 and so on, in creation
						// order.
						return new Thread(runnable, "FacebookSdk #" + counter.incrementAndGet());
					}
				};
				Executor executor = new ThreadPoolExecutor(
					CORE_POOL_SIZE,
					MAXIMUM_POOL_SIZE,
					KEEP_ALIVE_TIME,
					TimeUnit.SECONDS,
					poolWorkQueue,
					threadFactory
				);
				FacebookSdk.setExecutor(executor);
			}
			// The web dialog theme is set before sdkInitialize runs.
			FacebookSdk.setWebDialogTheme(android.R.style.Theme_Black_NoTitleBar);
			// Initialization uses the application context from Configuration. Its completion
			// callback only logs.
			FacebookSdk.sdkInitialize(Configuration.getContext(), new FacebookSdk.InitializeCallback() {
				@Override
				public void onInitialized() {
					Logger.i("FacebookSdk-onInitialized!");																
				}
			});
		}
		// callbackManager is created whether or not this call initialized the SDK. Login, game
		// request and share dialogs all register on this one manager.
		this.callbackManager = CallbackManager.Factory.create();
	}
	
	/**
	 * Builds a token from the native linking intent of the most recent activity. On success it
	 * becomes both the SDK's current token and the cached one; errors are ignored and nothing is
	 * done if the SDK is not initialized.
	 */
	private void tryCreateAccessTokenFromIntent() {
		if (FacebookSdk.isInitialized()) {
			Intent intent = HiveActivity.getRecentActivity().getIntent();
			AccessToken.createFromNativeLinkingIntent(intent, FacebookSdk.getApplicationId(), new AccessToken.AccessTokenCreationCallback() {
				@Override
				public void onSuccess(AccessToken token) {
					AccessToken.setCurrentAccessToken(token);
					currentAccessToken = token;
				}
				
				@Override
				public void onError(FacebookException error) {
				}
			});
		}
	}
	
	/**
	 * Maps an SDK exception to a ResultAPI. A cancel exception gives -6 "user canceled". A service
	 * exception gives -1 with the Graph error's message. Any other exception gives -6 with its
	 * localized message, so a network failure with message "timeout" becomes ResultAPI(-6,
	 * "timeout").
	 */
	private ResultAPI exceptionToResultAPI(FacebookException exception) {
		ResultAPI result = null;
		if (exception instanceof FacebookOperationCanceledException) {
			result = new ResultAPI(-6, "user canceled");
		} else if(exception instanceof FacebookServiceException) {
			FacebookRequestError requestError = ((FacebookServiceException)exception).getRequestError();
			result = new ResultAPI(-1, requestError.getErrorMessage());
		} else {
			result = new ResultAPI(-6, exception.getLocalizedMessage());
		}
		return result;
	}
}
