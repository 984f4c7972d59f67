/*
 * Wraps Google Sign-In through a GoogleApiClient and shares one client, signed-in account and
 * pending connect callback in static fields. getMyProfile builds a profile when connected, and
 * otherwise runs connect and calls itself again on success. connect loads properties and then asks
 * updateServerFlag for permission. allow compares the stored retry count with the ceiling and, if
 * under it, starts a thread that builds the client when needed and sends a sign-in activity
 * request through SocialHiveImpl.ActivityRequestManager. The sign-in result stores the account and
 * connects the client, and onConnected resets the retry count and reports success. Connection
 * failures are routed to a resolution screen, a Play Services error dialog or an error. disconnect
 * signs out, drops the client and resets the retry count.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle;
import com.galvivo.SocialHive;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import java.util.ArrayList;

public class SocialGoogleImpl {
    static final String TAG = SocialGoogleImpl.class.getSimpleName();

    /**
     * Created eagerly, and the constructor is private, so getInstance returns this single object.
     */
    private static final SocialGoogleImpl socialGoogleImpl = new SocialGoogleImpl();

    public static SocialGoogleImpl getInstance() {
        return socialGoogleImpl;
    }

    private SocialGoogleImpl() {
    }

    /**
     * Delivers a one-element list on success. A connected client with no stored account counts as
     * a cancel: it disconnects and reports -6.
     */
    public void getMyProfile(final SocialGoogle.SocialProfileGoogleListener listener) {
        if (isConnected()) {
            ArrayList<SocialGoogle.ProfileGoogle> profileGoogleArrayList = new ArrayList<>();
            SocialGoogle.ProfileGoogle profileGoogle = new SocialGoogle.ProfileGoogle();

            if (googleSignInAccount != null) {
                profileGoogle.userId = googleSignInAccount.getId();
                profileGoogle.email = googleSignInAccount.getEmail();
                profileGoogle.displayName = googleSignInAccount.getDisplayName();
                // The photo URL may be absent, so an empty string is used instead of null.
                profileGoogle.profileImageUrl = googleSignInAccount.getPhotoUrl() == null ? "" : googleSignInAccount.getPhotoUrl().toString();
                profileGoogleArrayList.add(profileGoogle);
                listener.onProfile(new ResultAPI(), profileGoogleArrayList);
            } else { // signInAccount가 없는 경우 에러 처리
                disconnect();
                listener.onProfile(new ResultAPI(-6, "User Canceled"), null);
            }
        } else {
            // After a successful connect, the recursive call finds isConnected true and takes the
            // first branch.
            connect(new StatusCallback() {
                @Override
                public void onSuccess() {
                    getMyProfile(listener);
                }

                @Override
                public void onCancel() {
                    listener.onProfile(new ResultAPI(-6, ""), null);
                    // Dropping the client makes the next connect build a fresh one.
                    googleApiClient = null;
                }

                @Override
                public void onError(ResultAPI result) {
                    listener.onProfile(result, null);
                    // A client that is still connecting is kept so its in-flight attempt is not
                    // orphaned.
                    if (googleApiClient != null && !googleApiClient.isConnecting()) googleApiClient = null;
                }
            });
        }
    }

    public void getFriends(SocialHive.FriendType mode, final SocialGoogle.SocialProfileGoogleListener listener) {

    }

    /// Connect Interface
    interface StatusCallback {
        void onSuccess();

        void onCancel();

        void onError(ResultAPI result);
    }

    /**
     * Result of the permission check. allow carries the retry ceiling that connect compares
     * against the stored retry count.
     */
    interface ServerAllowCallback {
        void allow(int maxRetryPGS);

        void disallow(ResultAPI result);
    }

    /**
     * Static, so they outlive any caller. The client stays built until disconnect or the cancel
     * and error paths of getMyProfile set it to null.
     */
    private static GoogleApiClient googleApiClient;
    private static GoogleSignInAccount googleSignInAccount;
    /**
     * Replaced by each connect that reaches the sign-in request, so the client's listeners report
     * to the most recent caller.
     */
    private static StatusCallback connectCallback;

    // 접속 절차
    private void connect(final StatusCallback callback) {
        Logger.i(TAG, "connect()");
        // The retry count and flags read below come from these properties, so they must be loaded
        // first.
        if (!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        // Built here but started only by allow, so nothing touches the client when the check
        // refuses.
        final Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the client once. Its connection and failure listeners are registered for
                // its whole lifetime, which is why they use connectCallback rather than this
                // call's callback.
                if (googleApiClient == null) {/// 연결 준비
                    // Create the Google Api Client with Google Sign-In
                    Context context = Configuration.getContext();
                    // Requests email so the account returned by sign-in fills ProfileGoogle.email.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    Logger.i(TAG, "onConnected( " + bundle + " )");

                                    // 연결 성공시 retry Count 리셋
                                    Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));

                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(Configuration.getContext());
                                    }
                                    connectCallback.onSuccess();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    Logger.i(TAG, "onConnectionSuspended( " + i + " )");
                                    // Reconnects after a suspension without telling the caller.
                                    googleApiClient.connect(2);
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                // Per listener, so it lives as long as the client and blocks a
                                // second resolution screen while one is open.
                                private boolean isIntentInProgress;

                                @Override
                                public void onConnectionFailed(final ConnectionResult connectionResult) {
                                    Logger.i(TAG, "onConnectionFailed : " + connectionResult.toString());
                                    if (isIntentInProgress) { // 접속을 시도하는 중일때는 다시 시도하지 않는다.
                                        Logger.i(TAG, "onConnectionFailed : IntentInProgrssing");
                                    } else if (!isIntentInProgress && connectionResult.hasResolution()) {
                                        // 해결 가능한 ConnectionResult인 경우 resolution을 실행한다.
                                        SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                                            final int RC_SIGN_IN = 19000;

                                            @Override
                                            public boolean Request() {
                                                boolean retval = true;
                                                try {
                                                    // Set before starting, so a failure that arrives
                                                    // while the screen is up is ignored.
                                                    isIntentInProgress = true;
                                                    connectionResult.startResolutionForResult(HiveActivity.getRecentActivity(), RC_SIGN_IN);
                                                } catch (Exception e) {
                                                    // If the screen cannot start, the flag is cleared
                                                    // and a plain reconnect is tried instead, and
                                                    // Request reports false.
                                                    isIntentInProgress = false;
                                                    googleApiClient.connect(2);
                                                    retval = false;
                                                }
                                                return retval;
                                            }

                                            @Override
                                            public int RequestCode() {
                                                return RC_SIGN_IN;
                                            }

                                            @Override
                                            public void onActivityResult(int RequestCode, int resultCode, Intent intent) {
                                                // Cleared for every result, so a later failure can
                                                // open a new resolution.
                                                isIntentInProgress = false;
                                                if (resultCode == Activity.RESULT_OK) {
                                                    try {
                                                        if (googleApiClient == null) { // 파기되고 없으면 에러 처리.
                                                            throw new NullPointerException("googleApiClient is null");
                                                        } else if (!googleApiClient.isConnected()) { // 접속이 안되어있으면 다시 연결.
                                                            googleApiClient.connect(2);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        connectCallback.onError(new ResultAPI(-99, e.getMessage()));
                                                    }
                                                } else if (resultCode == Activity.RESULT_CANCELED) { // 취소 플래그는 Retry Count를 더한다.
                                                    // Each cancel adds one, but only while the count is
                                                    // at most 255, so it stops at 256. For example, with
                                                    // the ceiling of 3, three cancels leave 3, and the
                                                    // next connect fails in allow.
                                                    int retry_count = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                                                    if (retry_count <= 255) retry_count += 1;
                                                    Property.getInstance().setValue("social.pgs.retry_count",String.valueOf(retry_count));
                                                    if (!Property.getInstance().isAutosave()) {
                                                        Property.getInstance().writeProperties(Configuration.getContext());
                                                    }

                                                    connectCallback.onCancel();
                                                } else { // 취소 플래그가 아니다. 예외처리를 한다.
                                                    connectCallback.onError(new ResultAPI(-99, "resultCode : " + String.valueOf(resultCode)));
                                                }
                                            }
                                        });
                                    } else { // resolution이 없는 경우

                                        /// error 상태별 처리
                                        int errorCode = connectionResult.getErrorCode();

                                        // Only these three service states get the Play Services
                                        // error dialog. Every other unresolvable failure goes
                                        // straight to onError.
                                        if (errorCode == ConnectionResult.SERVICE_MISSING
                                                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                                                || errorCode == ConnectionResult.SERVICE_DISABLED) {
                                            SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                                                final int RC_ERROR_RESOLVE = 19001;
                                                // Kept so the dialog's cancel listener can remove
                                                // this same request.
                                                SocialHiveImpl.ActivityResult request = this;

                                                @Override
                                                public boolean Request() {
                                                    GooglePlayServicesUtil.getErrorDialog(errorCode, HiveActivity.getRecentActivity(), RC_ERROR_RESOLVE, new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            // A dismissed dialog produces no activity result, so
                                                            // the request is removed here and the error is
                                                            // reported directly.
                                                            SocialHiveImpl.ActivityRequestManager.removeRequest(request);
                                                            connectCallback.onError(new ResultAPI(-2, connectionResult.toString()));
                                                        }
                                                    }).show();
                                                    return true;
                                                }

                                                @Override
                                                public int RequestCode() {
                                                    return RC_ERROR_RESOLVE;
                                                }

                                                @Override
                                                public void onActivityResult(int RequestCode, int resultCode, Intent intent) {
                                                    Logger.i(TAG, "GooglePlayService - errorDialog recover result :" + resultCode + "Intent data" + intent);
                                                    // The same recovery as the sign-in resolution:
                                                    // reconnect if needed, or report -99 when the client
                                                    // has been dropped meanwhile.
                                                    if (resultCode == Activity.RESULT_OK) {
                                                        try {
                                                            if (googleApiClient == null) { // 파기되고 없으면 에러 처리.
                                                                throw new NullPointerException("googleApiClient is null");
                                                            } else if (!googleApiClient.isConnected()) { // 접속이 안되어있으면 다시 연결.
                                                                googleApiClient.connect(2);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            connectCallback.onError(new ResultAPI(-99, e.getMessage()));
                                                        }
                                                    } else {
                                                        connectCallback.onError(new ResultAPI(-2, connectionResult.toString()));
                                                    }
                                                }
                                            });
                                        } else {
                                            connectCallback.onError(new ResultAPI(-2, connectionResult.toString()));
                                        }
                                    }
                                }
                            })
                            .build();

                } else { // GoogleApiClient가 준비 되었다.
                    // A second connect while the client is connecting fails at once with -3 and
                    // leaves connectCallback pointing at the first caller.
                    if (googleApiClient.isConnecting()) { // 접속을 시도하고 있다. 리턴한다
                        callback.onError(new ResultAPI(-3, ""));
                        return;
                    }
                }

                // Set before the sign-in request, so onConnected and the failure paths report to
                // this caller.
                connectCallback = callback;
                SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
                    final int RC_CONNECT = 24535323;

                    @Override
                    public void onActivityResult(int RequestCode, int resultCode, Intent intent) {
                        try {
                            // Any exception while reading the result or reconnecting is reported
                            // to this call's callback as -99 with the exception's message.
                            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                            // May store a null account. getMyProfile then treats the connected
                            // client as canceled and reports -6.
                            googleSignInAccount = result.getSignInAccount();
                            if (googleApiClient == null) {
                                throw new NullPointerException("googleApiClient is null");
                            }
                            googleApiClient.connect(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(new ResultAPI(-99, e.getMessage()));
                        }
                    }

                    @Override
                    public boolean Request() {
                        // The sign-in intent is built from the shared client, so this runs only
                        // after the client exists.
                        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        HiveActivity.getRecentActivity().startActivityForResult(intent, RC_CONNECT);
                        return true;
                    }

                    @Override
                    public int RequestCode() {
                        return RC_CONNECT;
                    }
                });
            }
        }, "connect");


        // Gates the connect thread: the thread runs only if the server check allows it and the
        // retry count is still below the ceiling.
        final ServerAllowCallback allowCallback = new ServerAllowCallback() {
            @Override
            public void allow(int maxRetry) {
                int retry_count = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
                // With a ceiling of 3, counts 0 to 2 proceed and 3 or more fail with "Over retry
                // 3time". disconnect then resets the count to 0, so the following connect may try
                // again.
                if (retry_count >= maxRetry) { // retry를 넘었다.
                    String errMsg = "Over retry " + String.valueOf(maxRetry) + "time";
                    callback.onError(new ResultAPI(-2, errMsg));
                    disconnect();
                } else { // 접속 스레드 시작
                    Logger.i(TAG, "PGS Login Try " + retry_count + " / " + maxRetry);
                    connectThread.start();
                }
            }

            @Override
            public void disallow(ResultAPI errorResult) {
                // Passes the check's own error result to the caller unchanged.
                callback.onError(errorResult);
            }
        };


        // The rest of connect runs only through this callback, synchronously on the caller's
        // thread in updateServerFlag below.
        updateServerFlag(allowCallback);
    }


    public boolean isConnected() {
        // Reads false when no client exists, so callers need no null check.
        return googleApiClient == null ? false : googleApiClient.isConnected();
    }

    public void disconnect() {
        if (isConnected()) {

            try {
                // Signs out only when the sign-in API is connected. A failure is printed so the
                // disconnect below still runs.
                if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    googleSignInAccount = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            googleApiClient.disconnect();
        }
        // Cleared even when not connected, so a half-built client is not reused by the next
        // connect.
        googleApiClient = null;

        // disconnect Property Reset
        Property.getInstance().setValue("social.pgs.retry_count", String.valueOf(0));
        if (!Property.getInstance().isAutosave()) {
            Property.getInstance().writeProperties(Configuration.getContext());
        }
    }

    public String getPlayerName() {
        return null;
    }

    public String getPlayerId() {
        return null;
    }

    // private method
    private void updateServerFlag(ServerAllowCallback callback) {

        // Allows immediately with a ceiling of 3, without a network call, so connect proceeds to
        // the retry check at once.
        callback.allow(3);
    }
}
