/*
 * Static entry point for login, account, terms, maintenance and adult-confirmation flows. Most
 * calls log their arguments, get the AuthImpl singleton, forward the arguments and listener, and
 * log a return entry. Results come back through the listener interfaces declared here. showTerms
 * and showAdultConfirm hand their work to Android.runOnMainThread instead of calling AuthImpl
 * directly. The nested DataModel classes carry account, initialization and maintenance data, and
 * LoginType converts between its constants and their lowercase strings.
 */
package com.galvivo;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthImpl;

import java.util.HashMap;
import java.util.Map;

public class Auth {
    public static final String TAG = Auth.class.getSimpleName();

    public static class Account extends DataModel {
        public String vid;
        public String uid;
        public String did;
        public String accessToken;

        public Account() {
        }

        public Account(String vid, String uid, String did, String accessToken) {
            this.vid = vid;
            this.uid = uid;
            this.did = did;
            this.accessToken = accessToken;
        }
    }

    public interface AuthAdultConfirmListener {
        void onAuthAdultConfirm(ResultAPI resultAPI);
    }

    public static class AuthInitResult extends DataModel {
        /**
         * A no-argument construction defaults to GUEST. The six-argument constructor overwrites
         * this default with whatever is passed, null included.
         */
        public LoginType loginType = LoginType.GUEST;
        public Boolean isAuthorized;
        public String did;
        public Boolean isPGSLogin;
        public String playerName;
        public String playerId;

        public AuthInitResult() {
        }

        public AuthInitResult(Boolean isAuthorized, LoginType loginType, String did, Boolean isPGSLogin, String playerName, String playerId) {
            this.isAuthorized = isAuthorized;
            this.loginType = loginType;
            this.did = did;
            this.isPGSLogin = isPGSLogin;
            this.playerName = playerName;
            this.playerId = playerId;
        }
    }

    public interface AuthInitializeListener {
        void onAuthInitialize(ResultAPI resultAPI, AuthInitResult authInitResult);
    }

    public interface AuthLoginListener {
        void onAuthLogin(ResultAPI resultAPI, LoginType loginType, Account account, Account account2);
    }

    public interface AuthLogoutListener {
        void onAuthLogout(ResultAPI resultAPI);
    }

    public enum AuthMaintenanceActionType {
        OPEN_URL(1),
        EXIT(2),
        DONE(3);
        
        private int value;

        AuthMaintenanceActionType(int value) {
            this.value = value;
        }

        /**
         * Returns the numeric code as decimal text, so EXIT gives "2" and DONE gives "3".
         */
        public String getStringValue() {
            return String.valueOf(this.value);
        }

        public int getValue() {
            return this.value;
        }
    }

    public static class AuthMaintenanceInfo extends DataModel {
        public String title;
        public String message;
        public String button;
        public AuthMaintenanceActionType action;
        public String url;
        public int remainingTime;

        public AuthMaintenanceInfo() {
        }

        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action, String url, int remainingTime) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
        }
    }

    public interface AuthMaintenanceListener {
        void onAuthMaintenance(ResultAPI resultAPI, AuthMaintenanceInfo authMaintenanceInfo);
    }

    public interface AuthShowTermsListener {
        void onAuthShowTerms(ResultAPI resultAPI);
    }

    public enum LoginType {
        GUEST("guest"),
        ACCOUNT("account"),
        SELECT("select"),
        AUTO("auto");
        
        private static HashMap<String, LoginType> map = new HashMap<>();
        private String value;

        // Lookup table from string value to LoginType
        static {
            // The map field is declared above this block, so it already exists when the block
            // runs. Enum constants are created before any static initializer, so values() returns
            // all four here.
            LoginType[] values = values();
            for (LoginType loginType : values) {
                map.put(loginType.value, loginType);
            }
        }

        LoginType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * The lookup is case-sensitive because the keys are the lowercase strings. For example,
         * "guest" gives GUEST, but "Guest", an unknown string or null gives null.
         */
        public static LoginType getLoginType(String value) {
            return map.get(value);
        }
    }

    /**
     * Forwards a null engagement listener, which matches the two-argument form with no engagement
     * callback. Only the return log is written.
     */
    public static void initialize(AuthInitializeListener authInitListener) {
        AuthImpl.getInstance().initialize(authInitListener, null);
        Logger.apiReturnLog(TAG, "");
    }

    public static void initialize(AuthInitializeListener authInitListener, UserEngagement.EngagementListener engagementListener) {
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.initialize(authInitListener, engagementListener);
        Logger.apiReturnLog(TAG, "");
    }

    public static LoginType getLoginType() {
        Logger.apiCalledLog(TAG, "");
        AuthImpl authImpl = AuthImpl.getInstance();
        LoginType loginType = authImpl.getLoginType();
        Logger.apiReturnLog(TAG, "LoginType : " + loginType);
        return loginType;
    }

    public static void login(LoginType authType, AuthLoginListener authListener) {
        // authType.getValue() runs while the log message is built, so a null authType throws
        // NullPointerException before login is forwarded.
        Logger.apiCalledLog(TAG, String.format("authType = %s, listener = %s", authType.getValue(), authListener));
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.login(authType, authListener);
        Logger.apiReturnLog(TAG, "");
    }

    public static boolean setEngagementReady(boolean bEnabled) {
        // The primitive is boxed so %s prints "true" or "false".
        Logger.apiCalledLog(TAG, String.format("bEnabled = %s", Boolean.valueOf(bEnabled)));
        // The instance is fetched and discarded because setEngagementReady is static on AuthImpl.
        // The fetch stays ahead of that call so any setup done in getInstance happens first.
        AuthImpl.getInstance();
        boolean retVal = AuthImpl.setEngagementReady(bEnabled);
        Logger.apiReturnLog(TAG, "result = " + retVal);
        return retVal;
    }

    public static void showLoginSelection(Map<String, Object> currentViews, Map<String, Object> optionViews, AuthLoginListener authListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authListener));
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.showLoginSelection(currentViews, optionViews, authListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * The login type arrives here as a raw string, not a LoginType, and only the listener is
     * logged. A null or unknown authType is therefore passed through unchanged.
     */
    public static void bindLogin(String authType, AuthLoginListener authListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authListener));
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.bindLogin(authType, authListener);
        Logger.apiReturnLog(TAG, "");
    }

    public static void logout(AuthLogoutListener authListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authListener));
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.logout(authListener);
        Logger.apiReturnLog(TAG, "");
    }

    public static Account getAccount() {
        Logger.apiCalledLog(TAG, "");
        AuthImpl authImpl = AuthImpl.getInstance();
        Account account = authImpl.getAccount();
        // The account may be null, so the vid is read only after a null check and "null" is logged
        // otherwise.
        Logger.apiReturnLog(TAG, "Account vid : " + (account != null ? account.vid : "null"));
        return account;
    }

    public static void showTerms(final AuthShowTermsListener authShowTermsListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authShowTermsListener));
        // The listener is captured by the Runnable, so it must be final. The return log below may
        // be written before AuthImpl.showTerms runs, depending on when the main thread executes
        // the task.
        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AuthImpl authImpl = AuthImpl.getInstance();
                authImpl.showTerms(authShowTermsListener);
            }
        });
        Logger.apiReturnLog(TAG, "");
    }

    public static void checkMaintenance(boolean isLocal, AuthMaintenanceListener authMaintenanceListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authMaintenanceListener));
        AuthImpl authImpl = AuthImpl.getInstance();
        // isLocal is forwarded unchanged, and AuthImpl decides what it selects. The result is
        // reported only through authMaintenanceListener.
        authImpl.checkMaintenance(isLocal, authMaintenanceListener);
        Logger.apiReturnLog(TAG, "");
    }

    public static void showAdultConfirm(final AuthAdultConfirmListener authAdultConfirmListener) {
        Logger.apiCalledLog(TAG, String.format("listener = %s", authAdultConfirmListener));
        // Like showTerms, this defers the AuthImpl call to the main thread and returns without
        // waiting for it.
        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AuthImpl authImpl = AuthImpl.getInstance();
                authImpl.showAdultConfirm(authAdultConfirmListener);
            }
        });
        Logger.apiReturnLog(TAG, "");
    }

    public static void reset() {
        Logger.apiCalledLog(TAG, "");
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.reset();
        Logger.apiReturnLog(TAG, "");
    }
}
