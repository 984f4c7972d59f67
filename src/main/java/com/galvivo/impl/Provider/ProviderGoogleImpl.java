/*
 * Wraps a GoogleApiClient set up for Games and Google Sign-In in a single shared provider that the
 * auth layer drives through login, logout, profile upload and token queries. Sign-in launches an
 * activity for result under a freshly drawn request code. onResult, onConnected and
 * onConnectionFailed then pass each outcome to notifyListener, which posts to the main thread and
 * hands it to the pending listener, preferring the internal one. Once connect or disconnect has
 * set mSignInClicked, the start and stop hooks reconnect and disconnect the client. Achievement
 * and leaderboard calls run at once when connected; otherwise they log in first and retry only on
 * success.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ProviderGoogle;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.security.SecureRandom;

/**
 * Also registers itself as the client's connection and failure callback, so connection events from
 * the constructor's client arrive in onConnected, onConnectionSuspended and onConnectionFailed.
 */
public class ProviderGoogleImpl extends ProviderImpl
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  /**
   * Callback for one connect or disconnect round; notifyListener calls exactly one of the two
   * methods and then clears the reference it used.
   */
  interface GoogleSignInListener {
    void onSignInSucceeded(String userId, String userName);
    void onSignInFailed();
  }

  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  private static volatile ProviderGoogleImpl providerGoogleImpl = null;

  /**
   * generateRequestCode returns only 0..65499, so these negative start values match no launched
   * activity until a launch replaces them. The fields are static so the nested ErrorDialogFragment
   * can assign the error-resolving code.
   */
  private static int mRequestCodeSignIn = -1;
  private static int mRequestCodeAchievement = -2;
  private static int mRequestCodeLeaderboards = -3;
  private static int mRequestCodeVideoRecording = -4;
  private static int mRequestCodeErrorResolving = -5;

  /**
   * Listener of the latest connect or disconnect call; it is used only when no internal listener
   * is set.
   */
  private GoogleSignInListener mListener;
  /**
   * Set in onStart; while non-null it takes every outcome in notifyListener ahead of mListener.
   */
  private GoogleSignInListener mInternalListener;
  /**
   * Last successful sign-in account and the source of the user id, display name, photo and id
   * token. Nothing here ever clears it, so it outlives disconnect.
   */
  private GoogleSignInAccount mGoogleSignInAccount;
  private static final String STATE_RESOLVING_ERROR = "resolving_error";
  private static final String DIALOG_ERROR = "dialog_error";
  /**
   * Keeps onConnectionFailed from starting a second resolution while one is showing. It is saved
   * and restored across instance state, and reset by onResult or by dismissing the dialog.
   */
  private boolean mResolvingConnectionFailure = false;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Set by connect and disconnect and reset by onDestroy; it gates the reconnect in onStart and
   * the disconnect in onStop.
   */
  private boolean mSignInClicked = false;

  private ProviderGoogle.GoogleAchievementsListener googleAchievementsListener;
  private ProviderGoogle.GoogleLeaderboardsListener googleLeaderboardsListener;

  /**
   * Lazily creates the single instance; the second null check inside the lock stops two racing
   * threads from both constructing one.
   */
  public static ProviderGoogleImpl getInstance() {

    if (null == providerGoogleImpl) {
      synchronized (ProviderGoogleImpl.class) {
        if (null == providerGoogleImpl) {
          providerGoogleImpl = new ProviderGoogleImpl();
        }
      }
    }

    return providerGoogleImpl;
  }

  /**
   * Needs Configuration.getContext() and HiveActivity.getRecentActivity() to be ready on the first
   * getInstance call. The popup view is taken from the recent activity once here, not per call.
   * The id token is requested for the server client id read from the "google_server_client_id"
   * resource.
   */
  private ProviderGoogleImpl() {
    super(AuthV4.ProviderType.GOOGLE);

    Logger.i("GoogleSignIn : Create the Google Api Client with access to Games");
    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestEmail()
            .requestId()
            .requestProfile()
            .requestIdToken(Resource.getString(Configuration.getContext(), "google_server_client_id"))
            .build();

    mGoogleApiClient =
        new GoogleApiClient.Builder(Configuration.getContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Games.API)
            .addScope(Games.SCOPE_GAMES)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .setViewForPopups(
                HiveActivity.getRecentActivity().findViewById(android.R.id.content))
            .build();
  }

  @Override
  protected void login(final ProviderLoginListener listener) {
    Logger.d(AuthV4.TAG, "[Provider Google] Login");
    // Each login opens the sign-in UI through connect, even when already connected.
    connect(new GoogleSignInListener() {
      @Override
      public void onSignInSucceeded(String userId, String userName) {
        String logMsg = "[Provider Google] Connect succeeded\nplayerId: " + userId + "\nplayerName: " + userName;
        Logger.d(AuthV4.TAG, logMsg);
        // Success stores the account id as the provider user id and marks the provider logged in;
        // the result code is 0.
        ProviderGoogleImpl.this.providerInfo.providerUserId = userId;
        ProviderGoogleImpl.this.isLogin = true;
        toMainThread(new ResultAPI(0, logMsg), listener);
      }

      @Override
      public void onSignInFailed() {
        String logMsg = "[Provider Google] Connect Failed";
        Logger.w(AuthV4.TAG, logMsg);
        // Failure clears the user id and login flag and reports code -8.
        ProviderGoogleImpl.this.providerInfo.providerUserId = null;
        ProviderGoogleImpl.this.isLogin = false;
        toMainThread(new ResultAPI(-8, logMsg), listener);
      }
    });

  }

  @Override
  protected void logout(final ProviderLogoutListener listener) {
    Logger.d(AuthV4.TAG, "[Provider Google] logout");
    // Both outcomes clear the user id and the login flag and differ only in result code, 0 or -8.
    // The logged id and name come from mGoogleSignInAccount, which disconnect leaves in place.
    disconnect(new GoogleSignInListener() {
      @Override
      public void onSignInSucceeded(String userId, String userName) {
        String logMsg = "[Provider Google] Disconnect succeeded\nplayerId: " + userId + "\nplayerName: " + userName;
        Logger.d(AuthV4.TAG, logMsg);
        ProviderGoogleImpl.this.providerInfo.providerUserId = null;
        ProviderGoogleImpl.this.isLogin = false;
        toMainThread(new ResultAPI(0, logMsg), listener);
      }

      @Override
      public void onSignInFailed() {
        String logMsg = "[Provider Google] Disconnect Failed";
        Logger.w(AuthV4.TAG, logMsg);
        ProviderGoogleImpl.this.providerInfo.providerUserId = null;
        ProviderGoogleImpl.this.isLogin = false;
        toMainThread(new ResultAPI(-8, logMsg), listener);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing bundle or key counts as not resolving.
    mResolvingConnectionFailure =
        savedInstanceState != null
            && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the guard so a recreated activity does not start a duplicate resolution.
    outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingConnectionFailure);
  }

  @Override
  protected void onStart() {
    Logger.i("GoogleSignIn : onActivityStart");
    super.onStart();

    // Nothing reconnects until connect or disconnect has run at least once since the last
    // onDestroy.
    if (mSignInClicked) {

      // Watches for the device's Google account differing from the stored one. For example, a
      // stored id "A" and an incoming id "B" sets the provider user id to "B" and notifies; an
      // empty stored id or a matching one returns early.
      mInternalListener = new GoogleSignInListener() {

        @Override
        public void onSignInSucceeded(String userId, String userName) {
          Logger.i(
              "GoogleSignIn : notifyChangedProviderInfo - "  + "\n"
                  + "currentUserId : " + getUserId() + "\n"
                  + " deviceUserId : " + userId + "\n");

          if (TextUtils.isEmpty(getUserId()) || TextUtils.equals(getUserId(), userId)) {
            return;
          }

          // device user id update
          providerInfo.providerUserId = userId;
          ProviderGoogleImpl.super.notifyChangedProviderInfo();
        }

        @Override
        public void onSignInFailed() {}
      };

      /* ------------------------------------------------
       * GoogleApiClient.SIGN_IN_MODE_OPTIONAL 또는
       * GoogleApiClient.SIGN_IN_MODE_REQUIRED 에 대한
       * 결정은 아래 조건을 만족하는지 아닌지
       * 여부에 따라 결정 됩니다.
       *
       * 1. 플레이어 정보에 기록된 구글 사용자가 있는 상태
       * 2. 로그인 상태
       * 3. CHECK PROVIDER LISTENER 가 설정된 상태
       * ------------------------------------------------ */
      boolean isPlayerConnectedGoogle = false;
      AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
      if (null != playerInfo && null != playerInfo.providerInfoData) {
        AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.GOOGLE);

        if (null != providerInfo && !TextUtils.isEmpty(providerInfo.providerUserId)) {
          isPlayerConnectedGoogle = true;
        }
      }

      // All three must hold for the full sign-in flow through connect. In the other branch
      // mInternalListener also stays set, so the next outcome from notifyListener, for example
      // from onConnected, goes to it rather than to mListener.
      if (isSetCheckProviderListener() && isLogin && isPlayerConnectedGoogle) {
        Logger.i("GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_REQUIRE");

        connect(mInternalListener);
      } else {
        Logger.i("GoogleSignIn : onActivityStart internal connect SIGN_IN_MODE_OPTIONAL");

        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
      }
    }
  }

  @Override
  protected void onStop() {
    Logger.i("GoogleSignIn : onActivityStop");
    super.onStop();

    if (mSignInClicked) {
      // Pairs with the reconnect in onStart and uses the same flag.
      mGoogleApiClient.disconnect();
    }
  }

  @Override
  protected void onDestroy() {
    Logger.i("GoogleSignIn : onDestroy");
    super.onDestroy();

    // After this a later onStart does not reconnect until connect or disconnect runs again.
    mSignInClicked = false;
  }

  @Override
  protected void onResult(int requestCode, int responseCode, Intent intent) {
    super.onResult(requestCode, responseCode, intent);

    // Routes results by comparing against the codes from the latest launches. Codes are drawn
    // independently, so a duplicate value goes to the first matching branch in this order.
    if (requestCode == mRequestCodeSignIn) {
      Logger.i("GoogleSignIn : onActivityResult responseCode= " + responseCode + ", intent=" + intent);
      mResolvingConnectionFailure = false;

      try {
        // A null or malformed intent can throw here; the catch below turns that into a failure
        // report.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        if (result.isSuccess()) {
          mGoogleSignInAccount = result.getSignInAccount();
          // When the client is not yet connected, the optional connect ends in onConnected or
          // onConnectionFailed, which then reports the outcome.
          if (mGoogleApiClient.isConnected()) {
            notifyListener(true);
          } else {
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
          }
        } else {
          Logger.i("GoogleSignIn : onActivityResult Failed - " + result.getStatus());
          notifyListener(false);
        }
      } catch (Exception e) {
        e.printStackTrace();

        notifyListener(false);
      }
    } else if (requestCode == mRequestCodeErrorResolving) {
      mResolvingConnectionFailure = false;
      if (responseCode == Activity.RESULT_OK) {
        // A result of OK while the client is already connected is reported as failure, not
        // retried. While it is connecting, onConnected or onConnectionFailed reports the outcome.
        if (!mGoogleApiClient.isConnecting() &&
            !mGoogleApiClient.isConnected()) {
          mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else if (!mGoogleApiClient.isConnecting()) {
          notifyListener(false);
        }
      } else {
        // Any response other than RESULT_OK, including a cancelled resolution, is reported as a
        // failure.
        notifyListener(false);
      }
    } else if (requestCode == mRequestCodeAchievement) {
      if (null != googleAchievementsListener) {
        // The listener gets a default ResultAPI whatever the responseCode was.
        googleAchievementsListener.onAchievementsResult(new ResultAPI());
      }
    } else if (requestCode == mRequestCodeLeaderboards) {
      if (null != googleLeaderboardsListener) {
        googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI());
      }
    } else if (requestCode == mRequestCodeVideoRecording) {

    }
  }

  @Override
  protected void uploadProfile() {
    // Same as the listener form with no listener, so the outcome is only logged.
    uploadProfile(null);
  }

  @Override
  protected void uploadProfile(final ProviderUploadProfileListener listener) {
    // Without both a login and a stored account the upload is skipped, and -9 is posted to the
    // main thread.
    if (!isLogin() || mGoogleSignInAccount == null) {
      Logger.w("[Provider Google] uploadProfile ignored.");
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          if (null != listener) {
            listener.onProviderUploadProfileListener(new ResultAPI(-9, "[Provider Google] uploadProfile ignored."));
          }
        }
      });
      return;
    }

    String photoUrl = null;
    String name = null;
    if (mGoogleSignInAccount != null) {
      // The photo URL becomes a string only when present; otherwise it and possibly the display
      // name stay null and are sent that way.
      photoUrl = (mGoogleSignInAccount.getPhotoUrl() != null) ? mGoogleSignInAccount
          .getPhotoUrl().toString() : null;
      name = mGoogleSignInAccount.getDisplayName();
    }

    // The network result is passed to the listener unchanged.
    ProfileNetwork.getInstance().upload(AuthV4.ProviderType.GOOGLE, photoUrl, name, new HttpClient.HttpRequestListener() {
      @Override
      public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse httpClientResponse) {
        Logger.d("[Provider Google] uploadProfile: " + resultAPI);
        if (null != listener) {
          listener.onProviderUploadProfileListener(resultAPI);
        }
      }
    });
  }

  @Override
  public boolean isLogin() {
    return this.isLogin;
  }

  @Override
  public String getUserToken() {
    // This is the id token requested in the constructor's sign-in options; it is null when logged
    // out or before any successful sign-in.
    return (this.isLogin() && (mGoogleSignInAccount != null)) ? mGoogleSignInAccount.getIdToken() : null;
  }

  @Override
  protected void getFriends(final ProviderFriendsListener listener) {
    // Always reports unsupported with code -2 and no friend list; a null listener gets nothing.
    Logger.w(AuthV4.TAG, "[getFriends] Google is not supported provider.");
    if (null != listener) {
      mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          listener.onProviderFriendsListener(
              new ResultAPI(
                  -2,
                  "[getFriends] Google is not supported provider."),
              null);
        }
      });
    }
  }

  protected void connect(GoogleSignInListener listener) {
    Logger.i("GoogleSignIn : call connect()");

    // Setting the flag here turns on the reconnect and disconnect in the lifecycle hooks from now
    // on.
    mSignInClicked = true;
    mListener = listener;
    // A fresh code makes onResult ignore a result from an earlier sign-in launch.
    mRequestCodeSignIn = generateRequestCode();
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
    // Requires a non-null recent activity; its onActivityResult must reach onResult for the
    // outcome to be reported.
    HiveActivity.getRecentActivity().startActivityForResult(signInIntent, mRequestCodeSignIn);
  }

  protected void disconnect(GoogleSignInListener listener) {
    Logger.i("GoogleSignIn : call disconnect()");

    mSignInClicked = true;
    mListener = listener;

    // Games sign-out is attempted only with a live Games connection, and its exceptions are
    // swallowed so the disconnect below still runs.
    if (isConnected()) {
      try {
        Games.signOut(mGoogleApiClient);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    mGoogleApiClient.disconnect();

    // Checked right after disconnect(), so success means the client reports itself no longer
    // connected at this point.
    if (!isConnected()) {
      notifyListener(true);
      // The toast appears only when logging is enabled in Configuration.
      if (Configuration.getUseLog()) {
        Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnected.",
                       Toast.LENGTH_SHORT).show();
      }
    } else {
      notifyListener(false);
      if (Configuration.getUseLog()) {
        Toast.makeText(Configuration.getContext(), "Google Sign-In Disconnect failed.",
                       Toast.LENGTH_SHORT).show();
      }
    }
  }

  protected boolean isConnected() {
    // A client connected without the Games API counts as not connected, which sends callers down
    // the login path.
    return mGoogleApiClient.isConnected() &&
        mGoogleApiClient.hasConnectedApi(Games.API);
  }

  public void achievementsReveal(final String achievmentId) {
    // An empty or null id is logged and dropped without a callback.
    if (TextUtils.isEmpty(achievmentId)) {
      Logger.e("[ProviderGoogle] achievementsReveal - achievmentId is empty");
      return;
    }

    // A failed call disconnects the client, so the next call goes through login again. When not
    // connected, the call is retried after login, and a failed login drops the request with no
    // report.
    if (isConnected()) {
      try {
        Games.Achievements.reveal(mGoogleApiClient, achievmentId);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();
      }
    } else {
      login(new ProviderImpl.ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              Games.Achievements.reveal(mGoogleApiClient, achievmentId);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();
            }
          }
        }
      });
    }
  }

  public void achievementsUnlock(final String achievmentId) {
    // Same flow as achievementsReveal: empty id rejected, direct call when connected, otherwise
    // login then retry, and a disconnect on exception.
    if (TextUtils.isEmpty(achievmentId)) {
      Logger.e("[ProviderGoogle] achievementsUnlock - achievmentId is empty");
      return;
    }

    if (isConnected()) {
      try {
        Games.Achievements.unlock(mGoogleApiClient, achievmentId);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();
      }
    } else {
      login(new ProviderImpl.ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              Games.Achievements.unlock(mGoogleApiClient, achievmentId);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();
            }
          }
        }
      });
    }
  }

  public void achievementsIncrement(final String incrementalAchievmentId, final int value) {
    // Same flow as achievementsReveal, with the increment amount passed through as given.
    if (TextUtils.isEmpty(incrementalAchievmentId)) {
      Logger.e("[ProviderGoogle] achievementsIncrement - incrementalAchievmentId is empty");
      return;
    }

    if (isConnected()) {
      try {
        Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();
      }
    } else {
      login(new ProviderImpl.ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              Games.Achievements.increment(mGoogleApiClient, incrementalAchievmentId, value);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();
            }
          }
        }
      });
    }
  }

  public void showAchievements(final ProviderGoogle.GoogleAchievementsListener listener) {
    // Stored in a field because onResult reports the closing of the achievements screen to it.
    googleAchievementsListener = listener;

    if (isConnected()) {
      try {
        // A new code per launch routes the screen's result to the achievement branch of onResult.
        mRequestCodeAchievement = generateRequestCode();
        HiveActivity.getRecentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), mRequestCodeAchievement);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();

        mainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            if (null != googleAchievementsListener) {
              // Launch errors report -8 with the exception text, posted to the main thread.
              googleAchievementsListener.onAchievementsResult(new ResultAPI(-8, e.toString()));
            }
          }
        });
      }
    } else {
      login(new ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(final ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              mRequestCodeAchievement = generateRequestCode();
              HiveActivity.getRecentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), mRequestCodeAchievement);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();

              mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                  if (null != googleAchievementsListener) {
                    googleAchievementsListener.onAchievementsResult(new ResultAPI(-8, e.toString()));
                  }
                }
              });
            }
          } else {
            mainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                if (null != googleAchievementsListener) {
                  // A failed login passes the login result through unchanged.
                  googleAchievementsListener.onAchievementsResult(resultAPI);
                }
              }
            });
          }
        }
      });
    }
  }

  public void leaderboardsSubmitScore(final String leaderboardId, final long score) {
    // Same flow as achievementsReveal, using leaderboardId and the score.
    if (TextUtils.isEmpty(leaderboardId)) {
      Logger.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty");
      return;
    }

    if (isConnected()) {
      try {
        Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();
      }
    } else {
      login(new ProviderImpl.ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();
            }
          }
        }
      });
    }
  }

  public void showLeaderboards(final ProviderGoogle.GoogleLeaderboardsListener listener) {
    // Follows the same pattern as showAchievements, with results routed through
    // mRequestCodeLeaderboards and googleLeaderboardsListener.
    googleLeaderboardsListener = listener;

    if (isConnected()) {
      try {
        mRequestCodeLeaderboards = generateRequestCode();
        HiveActivity.getRecentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), mRequestCodeLeaderboards);
      } catch (Exception e) {
        e.printStackTrace();
        mGoogleApiClient.disconnect();

        mainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            if (null != googleLeaderboardsListener) {
              googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(-8, e.toString()));
            }
          }
        });
      }
    } else {
      login(new ProviderLoginListener() {
        @Override
        public void onProviderLoginListener(final ResultAPI resultAPI) {
          if (resultAPI.isSuccess()) {
            try {
              mRequestCodeLeaderboards = generateRequestCode();
              HiveActivity.getRecentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), mRequestCodeLeaderboards);
            } catch (Exception e) {
              e.printStackTrace();
              mGoogleApiClient.disconnect();

              mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                  if (null != googleLeaderboardsListener) {
                    googleLeaderboardsListener.onLeaderboardsResult(new ResultAPI(-8, e.toString()));
                  }
                }
              });
            }
          } else {
            mainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                if (null != googleLeaderboardsListener) {
                  googleLeaderboardsListener.onLeaderboardsResult(resultAPI);
                }
              }
            });
          }
        }
      });
    }
  }

  public void showVideoRecording() {
    // Launched without any connection check, and onResult takes no action on its result.
    mRequestCodeVideoRecording = generateRequestCode();
    HiveActivity.getRecentActivity().startActivityForResult(Games.Videos.getCaptureOverlayIntent(mGoogleApiClient), mRequestCodeVideoRecording);
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    Logger.i("GoogleSignIn : onConnected");

    if (Configuration.getUseLog()) {
      Toast.makeText(Configuration.getContext(), "Google Sign-In Connected.",
                     Toast.LENGTH_SHORT).show();
    }

    // Reached after the optional connects from onResult, onStart, onConnectionSuspended and error
    // resolution, and reports success to whichever listener is pending.
    notifyListener(true);
  }

  @Override
  public void onConnectionSuspended(int i) {
    Logger.i("GoogleSignIn : onConnectionSuspended");

    // Reconnects right away in optional mode; any outcome arrives through onConnected or
    // onConnectionFailed.
    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Logger.i("GoogleSignIn : onConnectionFailed, result: " + connectionResult);

    // While a resolution or error dialog is active, further failures are ignored entirely.
    if (!mResolvingConnectionFailure) {
      if (connectionResult.hasResolution()) {
        try {
          Logger.i("GoogleSignIn : startResolutionForResult");
          mRequestCodeErrorResolving = generateRequestCode();
          connectionResult.startResolutionForResult(HiveActivity.getRecentActivity(), mRequestCodeErrorResolving);
          // Set only after the launch call returns without throwing, so a failed launch leaves the
          // guard open.
          mResolvingConnectionFailure = true;
        } catch (IntentSender.SendIntentException e) {
          // An unsendable resolution intent leads to another optional connect instead of a failure
          // report.
          mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } catch (Exception e) {
          Logger.w("GoogleSignIn : onConnectionFailed exception: " + e.toString());
          mResolvingConnectionFailure = false;
          notifyListener(false);
        }
      } else {
        // No listener is notified on this path. The pending listener waits until a later outcome,
        // and the guard stays set until the dialog is dismissed.
        showErrorDialog(connectionResult.getErrorCode());
        mResolvingConnectionFailure = true;
      }
    }
  }

  private void showErrorDialog(int errorCode) {
    Logger.i("GoogleSignIn : showErrorDialog");

    ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
    Bundle args = new Bundle();
    args.putInt(DIALOG_ERROR, errorCode);
    dialogFragment.setArguments(args);
    // Shown on the recent activity's fragment manager under the tag "errordialog".
    dialogFragment.show(HiveActivity.getRecentActivity().getFragmentManager(), "errordialog");
  }

  /**
   * Static with a public no-argument constructor so the framework can recreate the fragment; the
   * error code travels in its arguments.
   */
  public static class ErrorDialogFragment extends DialogFragment {

    public ErrorDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // A new code routes this dialog's result into the error-resolving branch of onResult.
      mRequestCodeErrorResolving = generateRequestCode();
      int errorCode = this.getArguments().getInt(DIALOG_ERROR);

      return GoogleApiAvailability.getInstance().getErrorDialog(
          this.getActivity(), errorCode, mRequestCodeErrorResolving);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // Resets the guard through the shared instance, since a static nested class has no outer
      // reference.
      getInstance().onDialogDismissed();
    }
  }

  private void onDialogDismissed() {
    // Lets the next onConnectionFailed try a resolution again.
    mResolvingConnectionFailure = false;
  }

  private void notifyListener(final boolean isSuccess) {
    Logger.i("GoogleSignIn : notifyListener " + isSuccess);
    // Posting keeps every callback on the main thread. The account is read when the runnable runs,
    // not when it is posted.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        if (isSuccess) {
          String playerId = null;
          String playerName = null;
          if (mGoogleSignInAccount != null) {
            playerId = mGoogleSignInAccount.getId();
            playerName = mGoogleSignInAccount.getDisplayName();
          }

          // The internal listener wins. For example, with both set, success goes only to the
          // internal one and only it is cleared, leaving mListener pending for the next outcome.
          if (mInternalListener != null) {
            mInternalListener.onSignInSucceeded(playerId, playerName);
          } else if (mListener != null) {
            mListener.onSignInSucceeded(playerId, playerName);
          }
        } else {
          if (mInternalListener != null) {
            mInternalListener.onSignInFailed();
          } else if (mListener != null) {
            mListener.onSignInFailed();
          }
        }

        // Exactly one reference is cleared per delivery, either the internal listener if set or
        // else mListener.
        if (mInternalListener != null) {
          mInternalListener = null;
        } else {
          mListener = null;
        }
      }
    });
  }

  private static int generateRequestCode() {
    SecureRandom random = new SecureRandom();
    // nextInt with a bound already returns 0..65499, so the sign check below leaves the value
    // unchanged, and every code stays non-negative.
    int requestCode = random.nextInt(65500);
    requestCode = (requestCode < 0) ? -requestCode : requestCode;
    return requestCode;
  }

}
