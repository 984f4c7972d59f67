/*
 * Singleton that runs an SDK's login lifecycle. setup() starts a chain of asynchronous steps:
 * provision download, runtime permission check, provision/get, then two branches in parallel (IDP
 * list; maintenance dialogs, agreement dialog and provision/set). It reports completion only after
 * both branches have set their flags in processSignInType. After setup, sign-in, sign-out,
 * connect, disconnect, conflict handling and the web-view screens share mutable state: the setup
 * and busy flags, currentPlayer and recentConflictPlayerInfo. The signed-in player is also kept in
 * Property under "authv4.player_info_json", so a session can be restored as AUTO on the next
 * launch. Calls that change sign-in state check the listener, isSetup and isInProgressSign before
 * starting, and the onXxxFinish helpers deliver listener callbacks through mainLooperHandler.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4Verifier;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.MembershipNetwork;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthV4Impl {
    /**
     * volatile so that the unsynchronized first read in getInstance never sees a partly
     * constructed instance under double-checked locking.
     */
    private static volatile AuthV4Impl authV4Impl = null;
    /**
     * Wrapper built by setup() around the caller's listener and invoked by onSetupFinish; it sets
     * isSetup on success, clears isInProgressSetup in every case and forwards the result to the
     * caller on the main looper.
     */
    private AuthV4.AuthV4SetupListener internalAuthV4SetupListener = null;
    /**
     * Set by onSetupFinish from whether a stored PlayerInfo could be deserialized, set to true
     * after any successful sign-in and to false after a successful sign-out.
     */
    private boolean isAutoSignIn = false;
    /**
     * Gate for almost every public call; those calls answer -7 while this is false. It becomes
     * true only when setup finishes successfully, and reset() clears it.
     */
    private boolean isSetup = false;
    /**
     * Set as soon as setup passes its duplicate checks, so a second setup() call gets -3 until the
     * wrapper listener or the config parse failure clears it.
     */
    private boolean isInProgressSetup = false;
    /**
     * One busy flag shared by sign-in, sign-out, connect, disconnect and the conflict flows. Every
     * path that sets it must clear it before its finish helper runs, or every later sign-related
     * call fails with -3.
     */
    private boolean isInProgressSign = false;
    /**
     * One of two join flags for setup. The IDP-list branch and the agreement branch each set their
     * flag and then call processSignInType, which continues only when both are true and then
     * clears both.
     */
    private boolean isExecutedGetIDPList = false;
    private boolean isExecutedAgreement = false;
    /**
     * Starts empty and is replaced only by a successful IDP response, so a failed request leaves
     * the previous list in place; reset() sets it to null, which processSignInType reports as -5.
     */
    private ArrayList<AuthV4.ProviderType> appProviderTypeList = new ArrayList<>();
    /**
     * In-memory signed-in player, or null. The persisted copy in Property is what signIn and
     * showSignIn check for a "remain session", so the two are updated together wherever a player
     * changes.
     */
    private AuthV4.PlayerInfo currentPlayer = null;
    /**
     * Filled only when connect fails with error code -11; selectConflict, resolveConflict and
     * showConflictSelection read it and set it back to null when they finish a resolution.
     */
    private AuthV4.PlayerInfo recentConflictPlayerInfo = null;
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    public static final int AUTHV4_AGREEMENT_REQUEST_CODE = 28947;
    public static final String AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT";

    public static class AccountV4 extends Auth.Account {
        public String vidType = null;
        public String uidSession = null;
    }

    /**
     * One agreement entry from the provision/get response. It is parcelable so it can travel to
     * and from AuthV4AgreementDialog, and onAgreementResult reads type, scheme and country from it
     * when recording consent.
     */
    public static class Agreement extends DataModel implements Parcelable {
        public String did;
        public String country;
        public boolean show;


        /**
         * Maps the wire strings "require" and "option" to constants through a static lookup map
         * filled once when the enum loads; getViewMode returns null for any other key, including
         * null.
         */
        public enum ViewMode {
            REQUIRE("require"),
            OPTION("option");

            private String value;
            private static HashMap<String, ViewMode> map = new HashMap<>();

            static {
                for (ViewMode viewMode : ViewMode.values()) {
                    map.put(viewMode.value, viewMode);
                }
            }

            ViewMode(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public static ViewMode getViewMode(String key) {
                return map.get(key);
            }
        }

        /**
         * May be null when the source string was unknown; writeToParcel writes null in that case
         * and readFromParcel turns it back into null.
         */
        public ViewMode VIEWMODE;

        public String type;
        public String url;
        public String groupCode;
        public int version;
        public String reviewUrl;
        public String scheme;


        public Agreement() {

        }

        public Agreement(Parcel in) {
            readFromParcel(in);
        }

        public Agreement(String did,
                         String country,
                         boolean show,
                         ViewMode VIEWMODE,
                         String type,
                         String url,
                         String groupCode,
                         int version,
                         String reviewUrl,
                         String scheme) {
            this.did = did;
            this.country = country;
            this.show = show;
            this.VIEWMODE = VIEWMODE;
            this.type = type;
            this.url = url;
            this.groupCode = groupCode;
            this.version = version;
            this.reviewUrl = reviewUrl;
            this.scheme = scheme;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here is a contract with readFromParcel: did, country, show, view mode,
         * type, url, groupCode, version, reviewUrl, scheme. Adding or moving a field means
         * changing both methods the same way.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.did);
            dest.writeString(this.country);
            // Parcel has no boolean writer used here, so show is stored as 1 or 0 and read back as
            // true only for 1.
            dest.writeInt(this.show ? 1 : 0);
            dest.writeString(this.VIEWMODE != null ? this.VIEWMODE.getValue() : null);
            dest.writeString(this.type);
            dest.writeString(this.url);
            dest.writeString(this.groupCode);
            dest.writeInt(this.version);
            dest.writeString(this.reviewUrl);
            dest.writeString(this.scheme);
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them; a mismatch would silently
         * shift values into the wrong fields rather than fail.
         */
        private void readFromParcel(Parcel in) {
            this.did = in.readString();
            this.country = in.readString();
            this.show = in.readInt() == 1;
            this.VIEWMODE = ViewMode.getViewMode(in.readString());
            this.type = in.readString();
            this.url = in.readString();
            this.groupCode = in.readString();
            this.version = in.readInt();
            this.reviewUrl = in.readString();
            this.scheme = in.readString();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Agreement : \n")
                    .append("  did: ").append(this.did).append("\n")
                    .append("  country: ").append(this.country).append("\n")
                    .append("  show: ").append(this.show).append("\n")
                    .append("  VIEWMODE: ").append(this.VIEWMODE).append("\n")
                    .append("  type: ").append(this.type).append("\n")
                    .append("  url: ").append(this.url).append("\n")
                    .append("  groupCode: ").append(this.groupCode).append("\n")
                    .append("  version: ").append(this.version).append("\n")
                    .append("  reviewUrl: ").append(this.reviewUrl).append("\n")
                    .append("  scheme: ").append(this.scheme).append("\n");
            return builder.toString();
        }

        /**
         * Android uses this creator to rebuild Agreement objects, and arrays of them, when they
         * are unparcelled.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Agreement createFromParcel(Parcel in) {
                return new Agreement(in);
            }

            @Override
            public Agreement[] newArray(int size) {
                return new Agreement[size];
            }
        };
    }

    private AuthV4Impl() {
    }

    /**
     * Lazy singleton with double-checked locking: the synchronized block is entered only while the
     * instance is still null, and the second check stops two racing threads from both constructing
     * one.
     */
    public static AuthV4Impl getInstance() {
        if (authV4Impl == null) {
            synchronized (AuthV4Impl.class) {
                if (authV4Impl == null) {
                    authV4Impl = new AuthV4Impl();
                }
            }
        }
        return authV4Impl;
    }

    /**
     * Runs the whole setup chain. It is synchronized so the in-progress check and the setting of
     * the flag happen together. It rejects with -2 when the legacy Auth is already initialized and
     * with -3 when setup is already running; neither rejection touches isInProgressSetup. Every
     * rejection is delivered on the main looper, even when setup() is called on it. The real
     * completion arrives later through internalAuthV4SetupListener once processSignInType joins
     * both branches.
     */
    public synchronized void setup(final AuthV4.AuthV4SetupListener setupListener) {
        // 중복 체크
        if (AuthImpl.getInstance().getIsInitialize()) {
            final String strLog = "Auth is already initialized. Please use Auth class.";
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("HIVE", strLog);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-2, strLog), false, null, null);
                    }
                }
            });
            return;
        }

        // Already progress check
        if (isInProgressSetup) {
            final String strLog = "AuthV4 Setup is already in progress!";
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("HIVE", strLog);
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-3, strLog), false, null, null);
                    }
                }
            });
            return;
        }
        // Set before the configuration parse so a concurrent caller is rejected even while this
        // call is still parsing.
        isInProgressSetup = true;
        // Captures the public API name that called in here, so the callback log can name it when
        // setup completes.
        final String fApiName = Logger.getCallMethodName(2);

        final StringBuilder sbVersion = new StringBuilder();
        sbVersion.append("\n=== SDK Version ===\n");
        sbVersion.append("HIVE SDK=").append(Configuration.getHiveSDKVersion());
        String refSDKVersion = Configuration.getReferenceSDKVersion();
        // The reference version line is added only when one is configured, so an empty value
        // leaves just the SDK line.
        if (refSDKVersion.length() > 0) {
            sbVersion.append("\n").append(refSDKVersion);
        }
        sbVersion.append("\n=== SDK Version ===\n\n\n");
        Log.i("HIVE", sbVersion.toString());

        final ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // A parse failure ends setup with -1. It clears isInProgressSetup inside the posted
        // runnable, so setup can be retried after that runnable has run.
        Boolean isSuccess = configurationImpl.parseXmlConfigurationFile();
        if (!isSuccess) {
            final String strLog = "parse error - check configuration xml file";
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("HIVE", strLog);
                    isInProgressSetup = false;
                    if (setupListener != null) {
                        setupListener.onAuthV4Setup(new ResultAPI(-1, strLog), false, null, null);
                    }
                }
            });
            return;
        }

        Logger.log(sbVersion.toString());

        // The advertising id is only logged here; a null value is replaced by an explanatory line
        // instead of failing setup.
        String advId = com.galvivo.base.Android.getAdvertisingId();

        StringBuilder ifa = new StringBuilder();
        ifa.append("\n=== Advertising ID in setup ===\n");
        if (advId != null) {
            ifa.append(advId);
        } else {
            ifa.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
        }
        ifa.append("\n=== Advertising ID ===\n\n");
        Logger.log(ifa.toString());

        AnalyticsImpl.getInstance().initialize();

        // The permissions map holds untyped values; the null check keeps a missing SDWRITE entry
        // from throwing on unboxing.
        Boolean isSDWrite = (Boolean) Configuration.getPermissions().get(Configuration.HIVEPermissionType.SDWRITE);
        if (isSDWrite != null && isSDWrite) {
            CheckPermission.getInstance().setEnableRequestStoragePermission();
        }

        // When no app id is configured, the package name is used so the later network calls have a
        // non-empty app id.
        if (TextUtils.isEmpty(Configuration.getAppId())) {
            Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
        }

        internalAuthV4SetupListener = new AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(final ResultAPI result,
                                      final boolean isAutoSignIn,
                                      final String did,
                                      final ArrayList<AuthV4.ProviderType> providerTypeList) {
                // isSetup only becomes true on success, while isInProgressSetup is cleared either
                // way, so a failed setup can be run again.
                if (result.isSuccess()) {
                    isSetup = true;
                }
                isInProgressSetup = false;
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        if (setupListener != null) {
                            setupListener.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList);
                        }
                    }
                });
            }
        };

        final String msg = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthV4.setup()", setupListener);
        Logger.i(AuthV4.TAG, msg);

        // The provision download is started without waiting on it and does not feed the setup
        // result; checkPermission starts the chain that reaches onSetupFinish.
        requestProvisionDownload();
        checkPermission();
    }

    /**
     * Sends a provision download request only when AuthV4Verifier.checkDownload(true) allows it,
     * and records a successful request through saveCheckDownloadResult(true). A failure is ignored
     * here.
     */
    private void requestProvisionDownload() {
        Logger.i(AuthV4.TAG, "[Setup 1. requestProvisionDownload]");

        if (AuthV4Verifier.checkDownload(true)) {
            AuthV4Network.getInstance().provisionDownload(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        AuthV4Verifier.saveCheckDownloadResult(true);
                    }
                }
            });
        }
    }

    /**
     * On API 23 and above, the first time through, it asks for any denied permissions and
     * continues from the permission listener. Otherwise it goes straight on to provision/get. In
     * every case exactly one path calls requestProvisionGet.
     */
    private void checkPermission() {
        Logger.i(AuthV4.TAG, "[Setup 2. Android permission check]");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CheckPermission.getInstance().isChecked(Configuration.getContext())) {
            Logger.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]");

            CheckPermission.OnAuthCheckPermissionListener auChkPermListener = new CheckPermission.OnAuthCheckPermissionListener() {
                // Marks the permission step as done before continuing, so later setups on this
                // device skip the runtime check.
                public void onAuthCheckPermissionListener() {
                    Logger.d(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener");
                    CheckPermission.getInstance().checked(Configuration.getContext());
                    requestProvisionGet();
                }
            };
            CheckPermission auChkPerm = CheckPermission.getInstance();
            auChkPerm.setListener(auChkPermListener);
            String[] deniedPermissions = auChkPerm.getDeniedPermissionList(Configuration.getContext());

            if (deniedPermissions.length > 0) {
                auChkPerm.requestPermission(Configuration.getContext());
            } else {
                requestProvisionGet();
            }
        } else {
            Logger.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check ...PASS]");
            requestProvisionGet();
        }
    }

    /**
     * Calls provision/get and saves selected fields from a successful response: the device id,
     * review URL, mirror domain, country and timezone. It then always starts the session and
     * launches both setup branches, so a failed response still leads to a setup result instead of
     * stalling.
     */
    private void requestProvisionGet() {
        Logger.i(AuthV4.TAG, "[Setup 3. provision/get 통신]");

        AuthV4Network.getInstance().provisionGet(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseProvisionGet responseProvisionGet = new AuthV4Network.ResponseProvisionGet(httpClientResponse);
                if (responseProvisionGet.isSuccess()) {
                    Logger.i(AuthV4.TAG, "[Response ProvisionGet] " + responseProvisionGet.toString());

                    // The device id is written only when none is stored yet, so the first did
                    // received stays stable across later setups.
                    if (TextUtils.isEmpty(Property.getInstance().getValue("authv4.did"))
                            && !TextUtils.isEmpty(responseProvisionGet.did)) {
                        Property.getInstance().setValue("authv4.did", responseProvisionGet.did);
                        Property.getInstance().writeProperties();
                    }
                    if (!TextUtils.isEmpty(responseProvisionGet.reviewUrl)) {
                        Property.getInstance().setValue("authv4.agreement_review_url", responseProvisionGet.reviewUrl);
                        Property.getInstance().writeProperties();
                    }
                    // mirrorDomain is stored as its toString() form; a null value leaves the
                    // previous stored domain untouched.
                    if (responseProvisionGet.mirrorDomain != null) {
                        Property.getInstance().setValue("authv4.mirror_server_domain", responseProvisionGet.mirrorDomain.toString());
                        Property.getInstance().writeProperties();
                    }
                    if (!TextUtils.isEmpty(responseProvisionGet.hiveCountry)) {
                        ConfigurationImpl.getInstance().setHiveCountry(responseProvisionGet.hiveCountry);
                    }
                    if (responseProvisionGet.timezone != null) {
                        ConfigurationImpl.getInstance().setHiveTimeZone(responseProvisionGet.timezone);
                    }
                } else {
                    Logger.w(AuthV4.TAG, "[requestProvisionGet] request failed : " + responseProvisionGet.toString());
                }

                // These run whether or not provision/get succeeded. requestGetIDPList and
                // processMaintenance proceed in parallel, and each ends by setting its join flag
                // in processSignInType.
                AuthV4Verifier.startSession();
                requestGetIDPList();
                processMaintenance(responseProvisionGet);
            }
        });
    }

    /**
     * Requests the identity provider list and replaces appProviderTypeList only when both the HTTP
     * result and the parsed response succeed. The branch flag is set on every outcome so the join
     * can complete. The return value is always true.
     */
    private boolean requestGetIDPList() {
        Logger.i(AuthV4.TAG, "[Setup 4. request Get IDP List]");

        AuthV4Network.getInstance().idp(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (resultApi.isSuccess()) {
                    final AuthV4Network.ResponseIDP responseIDP = new AuthV4Network.ResponseIDP(httpClientResponse);
                    if (responseIDP.isSuccess()) {
                        appProviderTypeList = responseIDP.providerTypeList;
                    }
                }

                isExecutedGetIDPList = true;
                processSignInType();
            }
        });
        return true;
    }

    /**
     * Shows each maintenance notice from a successful provision/get in sequence before the
     * agreement step. With no notices, or a failed response, it goes directly to processAgreement.
     */
    private void processMaintenance(final AuthV4Network.ResponseProvisionGet responseProvisionGet) {
        Logger.i(AuthV4.TAG, "[Setup 3. process Maintenance]");

        if (responseProvisionGet.isSuccess()) {
            if (responseProvisionGet.maintenanceInfoList != null && responseProvisionGet.maintenanceInfoList.size() > 0) {
                Runnable maintenanceRunnable = createMaintenanceRunnable(0, responseProvisionGet.maintenanceInfoList, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        processAgreement(responseProvisionGet);
                    }
                });
                mainLooperHandler.post(maintenanceRunnable);
            } else {
                processAgreement(responseProvisionGet);
            }
        } else {
            processAgreement(responseProvisionGet);
        }
    }

    /**
     * Builds a runnable that shows notice number index and, when that dialog is dismissed, posts
     * the runnable for index + 1. After the last dialog it calls listener. Example: with three
     * notices, dialogs 0, 1 and 2 appear one after another and listener runs after dialog 2 is
     * dismissed. If creating or showing a dialog throws, for example with no recent activity, the
     * rest are skipped and listener gets a null dialog.
     */
    private Runnable createMaintenanceRunnable(final int index,
                                               final ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList,
                                               final DialogInterface.OnDismissListener listener) {
        Logger.i(AuthV4.TAG, "[Setup 3-" + index + ". process Maintenance : create Maintenance Runnable]");

        return new Runnable() {
            @Override
            public void run() {
                try {
                    MaintenanceDialog dialog = new MaintenanceDialog(HiveActivity.getRecentActivity(), maintenanceInfoList.get(index), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // size > index + 1 means at least one more notice follows; with two
                            // notices, dismissing index 0 queues index 1, and dismissing index 1
                            // calls the final listener.
                            if (maintenanceInfoList.size() > index + 1) {
                                mainLooperHandler.post(createMaintenanceRunnable(index + 1, maintenanceInfoList, listener));
                            } else {
                                listener.onDismiss(dialog);
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception ignore) {
                    Logger.w(AuthV4.TAG, "createMaintenaceRunnable exception: " + ignore.toString());
                    listener.onDismiss(null);
                }
            }
        };
    }

    /**
     * Filters the agreements from a successful provision/get and shows the dialog on the main
     * looper when any remain. With no list, nothing left after filtering, or a failed response, it
     * skips straight to onAgreementFinish so the agreement branch still reaches the join.
     */
    private void processAgreement(final AuthV4Network.ResponseProvisionGet responseProvisionGet) {
        Logger.i(AuthV4.TAG, "[Setup 5. process Agreement]");

        if (responseProvisionGet.isSuccess()) {
            if (responseProvisionGet.agreementList != null && responseProvisionGet.agreementList.size() > 0) {
                final ArrayList<Agreement> agreementArrayList = new ArrayList<>();

                for (Agreement agreement : responseProvisionGet.agreementList) {
                    // Since && binds tighter than ||, an entry is kept when it is shown and has a
                    // URL, or when it has any scheme. Example: show=false, url empty, scheme set
                    // is kept; show=true with both url and scheme empty is dropped.
                    if (agreement.show && !TextUtils.isEmpty(agreement.url)
                            || !TextUtils.isEmpty(agreement.scheme)) {
                        agreementArrayList.add(agreement);
                    }
                }
                if (agreementArrayList.size() > 0) {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AuthV4AgreementDialog agreementDialog = new AuthV4AgreementDialog(agreementArrayList, new AuthV4AgreementDialog.AuthV4AgreementDialogListener() {
                                @Override
                                public void onAgreementFinish(ArrayList<Agreement> agreementList) {
                                    onAgreementResult(agreementList);
                                }
                            });
                            agreementDialog.show();
                        }
                    });
                } else {
                    onAgreementFinish();
                }
            } else {
                onAgreementFinish();
            }
        } else {
            onAgreementFinish();
        }
    }

    /**
     * Merges the agreements the user accepted into the JSON array stored under
     * "authv4.agreement_agreed_data". Stored data that is missing or unparseable starts a new
     * array. Entries with neither type nor scheme are skipped. After a change it clears the
     * sent-player list and is_sent, so the next successful sign-in sends the consent again.
     * onAgreementFinish runs at the end even when agreementList is null.
     */
    private void onAgreementResult(ArrayList<Agreement> agreementList) {
        if (agreementList != null) {
            String savedAgreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
            JSONArray agreementJsonArray;
            if (TextUtils.isEmpty(savedAgreedData)) {
                agreementJsonArray = new JSONArray();
            } else {
                try {
                    agreementJsonArray = new JSONArray(savedAgreedData);
                } catch (Exception e) {
                    agreementJsonArray = new JSONArray();
                }
            }

            try {
                boolean isAdded = false;
                for (Agreement agreement: agreementList) {
                    Logger.d(AuthV4.TAG, "[onAgreementResult] " + agreement);
                    // An entry with neither a type nor a scheme cannot be matched or recorded, so
                    // it is skipped and does not count toward isAdded.
                    if (TextUtils.isEmpty(agreement.type) && TextUtils.isEmpty(agreement.scheme)) {
                        continue;
                    }

                    isAdded = true;

                    JSONObject agreementJsonObject = new JSONObject();
                    agreementJsonObject.put("type", AuthV4Network.checkNull(agreement.type));
                    agreementJsonObject.put("scheme", AuthV4Network.checkNull(agreement.scheme));

                    // Each record also captures device and locale context at the moment of
                    // agreement; checkNull is applied to every value before it is stored in the
                    // JSON.
                    agreementJsonObject.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(Configuration.getContext())));
                    agreementJsonObject.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(Configuration.getContext())));
                    agreementJsonObject.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(Configuration.getContext())));
                    agreementJsonObject.put("country", AuthV4Network.checkNull(agreement.country));
                    agreementJsonObject.put("language", AuthV4Network.checkNull(Android.getLanguage()));
                    agreementJsonObject.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));


                    boolean isPut = false;
                    // Finds the first stored record with the same type. A "terms" record is
                    // replaced only when the country also matches; otherwise the new one is
                    // appended. Any other type replaces the match in place. Example: stored
                    // [{type:"terms",country:"KR"}] plus a new terms entry for "US" gives two
                    // records.
                    for (int i = 0; i < agreementJsonArray.length(); i++) {
                        JSONObject obj = agreementJsonArray.optJSONObject(i);
                        if (obj != null && TextUtils.equals(obj.optString("type"), agreement.type)) {
                            if (TextUtils.equals("terms", agreement.type)) {
                                if (TextUtils.equals(obj.optString("country"), agreement.country)) {
                                    agreementJsonArray.put(i, agreementJsonObject);
                                    isPut = true;
                                } else {
                                    agreementJsonArray.put(agreementJsonObject);
                                    isPut = true;
                                }
                            } else {
                                agreementJsonArray.put(i, agreementJsonObject);
                                isPut = true;
                            }
                            break;
                        }
                    }

                    if (!isPut) {
                        agreementJsonArray.put(agreementJsonObject);
                    }
                }
                // Saved only when at least one entry was processed; an array loaded from storage
                // with nothing new added is not rewritten.
                if (agreementJsonArray.length() > 0 && isAdded) {
                    Property.getInstance().setValue("authv4.agreement_agreed_data", agreementJsonArray.toString());
                    // Clearing the sent-player list and setting is_sent to "false" makes
                    // onSignInFinish record every player as newly sent after the next
                    // provision/set.
                    Property.getInstance().setValue("authv4.agreement_sent_player_list", "");
                    Property.getInstance().setValue("authv4.agreement_is_sent", "false");
                    Property.getInstance().writeProperties();
                } else {
                    Logger.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onActivityResult, agreement JsonArray length is ZERO");
                }
            } catch (Exception e) {
                Logger.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onActivityResult: " + e.toString());
            }
        }
        onAgreementFinish();
    }

    /**
     * Sends provision/set with false and, on a fully successful response, resets the download
     * check and saves device info. The agreement join flag is set whatever the outcome, so a
     * failing request still lets setup complete.
     */
    private void onAgreementFinish() {
        Logger.i(AuthV4.TAG, "[Setup 6. Provision / Set]");

        AuthV4Network.getInstance().provisionSet(false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (resultApi.isSuccess()) {
                    final AuthV4Network.ResponseProvisionSet responseProvisionSet = new AuthV4Network.ResponseProvisionSet(httpClientResponse);
                    if (responseProvisionSet.isSuccess()) {
                        AuthV4Verifier.saveCheckDownloadResult(false);
                        AuthV4Verifier.saveDeviceInfo();
                    }
                }

                isExecutedAgreement = true;
                processSignInType();
            }
        });
    }

    /**
     * Joins the two setup branches. It is synchronized so the check and reset of both flags happen
     * as one step even if the branches call in close together. The first caller finds one flag
     * still false and only logs; the second caller clears both flags and produces the single setup
     * result.
     */
    private synchronized void processSignInType() {
        Logger.i(AuthV4.TAG, "[Setup 7. processSignInType]");

        if (isExecutedGetIDPList && isExecutedAgreement) {
            isExecutedGetIDPList = false;
            isExecutedAgreement = false;
            ResultAPI resultAPI = new ResultAPI();
            String did = Property.getInstance().getValue("authv4.did");
            // A missing did or provider list turns the result into -5; the provider-list check
            // runs second, so its message wins when both are missing.
            if (TextUtils.isEmpty(did)) {
                resultAPI = new ResultAPI(-5, "did is null");
            }
            if (appProviderTypeList == null) {
                resultAPI = new ResultAPI(-5, "provider type list is null");
            }
            String playerInfoJson = Property.getInstance().getValue("authv4.player_info_json");
            AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(playerInfoJson);
            boolean isAutoSignIn = true;
            // A stored session that fails to deserialize is wiped, so the setup result reports
            // isAutoSignIn false and signIn(AUTO) will then answer "Does not exist remain
            // session".
            if (playerInfo == null) {
                Property.getInstance().setValue("authv4.player_info_json", "");
                Property.getInstance().writeProperties();
                isAutoSignIn = false;
            }

            onSetupFinish(resultAPI, isAutoSignIn, did, appProviderTypeList);
        } else {
            String strLog = "processSignInType - In Progress thread"
                    + "\nisExecutedGetIDPList: "
                    + isExecutedGetIDPList
                    + "\nisExecutedAgreement: "
                    + isExecutedAgreement;
            Logger.w(AuthV4.TAG, strLog);
        }
    }

    /**
     * Picks a bundled agreement file for the user's country and records its version and file name
     * in Property. The country is the configured one, unless that is empty or "UNKNOWN", then the
     * device country, then "". The meta file is a JSON array of objects with a "country" array, a
     * "version" and a "file". The first element with a matching country whose file opens as a raw
     * resource wins; failures record version "0" and an empty file. Property is written explicitly
     * only when it is not autosaving.
     */
    protected void setAgreementLocalData() {
        Logger.i(AuthV4.TAG, "[setAgreementLocalData]");

        String country = ConfigurationImpl.getInstance().getHiveCountry();
        if (TextUtils.isEmpty(country) || TextUtils.equals(country, "UNKNOWN")) {
            country = Android.getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            country = "";
        }

        // Properties are loaded on demand because this method can read and write them on its own.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        InputStream is = null;
        BufferedReader rd = null;
        StringBuilder builder = new StringBuilder();
        // The meta resource name adds the company name in lower case with Locale.US, so the result
        // does not depend on the device locale.
        String metaFilePath = "hivev4_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        try {
            is = Resource.openRawResource(Configuration.getContext(), metaFilePath);
            rd = new BufferedReader(new InputStreamReader(is));
            String s = null;

            while ((s = rd.readLine()) != null) {
                builder.append(s);
            }
            rd.close();

            try {
                JSONArray metaData = new JSONArray(builder.toString());

                for (int i = 0; i < metaData.length(); i++) {
                    JSONObject metaData_element = metaData.getJSONObject(i);
                    JSONArray metaData_element_countryArray = metaData_element.getJSONArray("country");

                    for (int y = 0; y < metaData_element_countryArray.length(); y++) {
                        // Both sides are upper-cased with Locale.US, so "kr" in the meta file
                        // matches a configured "KR".
                        if (TextUtils.equals(country.toUpperCase(Locale.US), metaData_element_countryArray.getString(y).toUpperCase(Locale.US))) {
                            int version = metaData_element.getInt("version");
                            String fileName = metaData_element.getString("file");

                            try {
                                // Drops the last five characters of the file name before opening
                                // it as a raw resource, since raw resource names carry no
                                // extension; for example "terms_kr.html" becomes "terms_kr".
                                InputStream localFile = Resource.openRawResource(Configuration.getContext(), fileName.substring(0, fileName.length() - 5));
                                if (localFile == null) {
                                    throw new Exception("FileNotFoundException : "+fileName);
                                } else {
                                    Property.getInstance().setValue("authv4.agreement_local_ver", String.valueOf(version));
                                    Property.getInstance().setValue("authv4.agreement_local_file", fileName);

                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(Configuration.getContext());
                                    }
                                    Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                    Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                                    // Returning here stops the scan at the first country match
                                    // whose file exists, so later matches for the same country are
                                    // ignored.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());
                                System.out.println("[setAgreementLocalData] setAgreementLocalData nothing");

                                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                                Property.getInstance().setValue("authv4.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(Configuration.getContext());
                                }
                            }
                        }
                    }
                    Logger.d(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException e) {
                Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + e.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            } catch (Exception e) {
                Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());
                Property.getInstance().setValue("authv4.agreement_local_ver", "0");
                Property.getInstance().setValue("authv4.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(Configuration.getContext());
                }
            }
        } catch (IOException e) {
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(AuthV4.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());
            Property.getInstance().setValue("authv4.agreement_local_ver", "0");
            Property.getInstance().setValue("authv4.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }
    }

    /**
     * Entry point for sign-in by provider type. A null listener only logs, because there is
     * nothing to call back. The stored session decides what is allowed: AUTO needs a stored
     * PlayerInfo and every other type needs none, otherwise the result is -1. Example: a stored
     * session plus GUEST returns "please SignOut first". Once the checks pass, the busy flag is
     * set and each branch clears it before onSignInFinish.
     */
    public synchronized void signIn(AuthV4.ProviderType providerType, AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first");
            ResultAPI result = new ResultAPI(-7, "[SignIn] Need AuthV4 setup first");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[SignIn] Sign is already in progress");
            ResultAPI result = new ResultAPI(-3, "[SignIn] Sign is already in progress");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String playerInfoJson = Property.getInstance().getValue("authv4.player_info_json");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(playerInfoJson);
        if (playerInfo != null && providerType != AuthV4.ProviderType.AUTO) {
            Logger.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.");
            ResultAPI result = new ResultAPI(-1, "[SignIn] Exist remain session. please SignOut first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (playerInfo == null && providerType == AuthV4.ProviderType.AUTO) {
            Logger.w(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.");
            ResultAPI result = new ResultAPI(-1, "[SignIn] Does not exist remain session. please SignIn Provider.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        isInProgressSign = true;

        // GUEST and AUTO have dedicated server calls; every other provider type first logs in with
        // the external provider in signInProvider.
        switch (providerType) {
            case GUEST:
                internalSignInGuest(fApiName, listener);
                break;
            case AUTO:
                internalSignInPlayer(fApiName, listener);
                break;
            default:
                signInProvider(fApiName, providerType, listener);
                break;
        }
    }

    /**
     * Guest sign-in. The response's blacklist dialog step runs first, and its callback decides the
     * outcome. On success the returned player is persisted. currentPlayer takes whatever the
     * response holds, and that value is what the listener receives.
     */
    private void internalSignInGuest(final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInGuest");
        AuthV4Network.getInstance().authSignIn(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthSignIn responseAuthSignIn = new AuthV4Network.ResponseAuthSignIn(httpClientResponse);
                responseAuthSignIn.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        if (responseAuthSignIn.isSuccess()) {
                            String playerInfoJson = responseAuthSignIn.playerInfo.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                        currentPlayer = responseAuthSignIn.playerInfo;
                        isInProgressSign = false;
                        onSignInFinish(responseAuthSignIn.result, currentPlayer, fApiName, listener);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the guest path, but restoring the stored session for AUTO; on success the
     * refreshed player info replaces the stored JSON.
     */
    private void internalSignInPlayer(final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInPlayer");
        AuthV4Network.getInstance().authSignInPlayer(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthSignInPlayer responseAuthSignInPlayer = new AuthV4Network.ResponseAuthSignInPlayer(httpClientResponse);
                responseAuthSignInPlayer.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        if (responseAuthSignInPlayer.isSuccess()) {
                            String playerInfoJson = responseAuthSignInPlayer.playerInfo.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                        currentPlayer = responseAuthSignInPlayer.playerInfo;
                        isInProgressSign = false;
                        onSignInFinish(responseAuthSignInPlayer.result, currentPlayer, fApiName, listener);
                    }
                });
            }
        });
    }

    /**
     * Re-checks, as the public entry point does, that neither a stored nor an in-memory session
     * exists, returning -8 otherwise. It then logs in with the external provider and continues to
     * the server sign-in only when the provider returns a non-empty user id.
     */
    private void signInProvider(final String fApiName, AuthV4.ProviderType providerType, final AuthV4.AuthV4SignInListener listener) {
        String playerInfoJson = Property.getInstance().getValue("authv4.player_info_json");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(playerInfoJson);
        if (playerInfo != null || currentPlayer != null) {
            String strLog = "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first.";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-8, strLog);
            isInProgressSign = false;
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if(result.isSuccess()) {
                   if(TextUtils.isEmpty(provider.getUserId()))
                   {
                       isInProgressSign = false;
                       ResultAPI errorResult = new ResultAPI(-8, "idp user id is empty.");
                       onSignInFinish(errorResult, null, fApiName, listener);
                   }
                   else
                   {
                       internalSignInProvider(provider, fApiName, listener);
                   }
                } else {
                    isInProgressSign = false;
                    onSignInFinish(result, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Sends the provider type and user id to the server. On success it persists the player and
     * uploads the provider profile, and only after the upload callback does it set currentPlayer
     * and finish. The upload's own result is not passed on; the listener always gets the sign-in
     * result.
     */
    private void internalSignInProvider(final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSignInPlayer");
        AuthV4Network.getInstance().authSignInIDP(provider.getMyType(), provider.getUserId(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthSignInIDP responseAuthSignInIDP = new AuthV4Network.ResponseAuthSignInIDP(httpClientResponse);
                responseAuthSignInIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        if (responseAuthSignInIDP.isSuccess()) {
                            String playerInfoJson = responseAuthSignInIDP.playerInfo.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                            provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                @Override
                                public void onProviderUploadProfileListener(ResultAPI result) {
                                    currentPlayer = responseAuthSignInIDP.playerInfo;
                                    isInProgressSign = false;
                                    onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                                }
                            });
                        } else {
                            currentPlayer = responseAuthSignInIDP.playerInfo;
                            isInProgressSign = false;
                            onSignInFinish(responseAuthSignInIDP.result, currentPlayer, fApiName, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the in-memory and stored session before asking all providers to log out, so the local
     * state is gone even if a provider logout fails. After the checks pass, the listener always
     * receives a success result.
     */
    public synchronized void signOut(final AuthV4.AuthV4SignOutListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first");
            ResultAPI result = new ResultAPI(-7, "[signOut] Need AuthV4 setup first");
            onSignOutFinish(result, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[signOut] Sign is already in progress");
            ResultAPI result = new ResultAPI(-3, "[signOut] Sign is already in progress");
            onSignOutFinish(result, fApiName, listener);
            return;
        }

        isInProgressSign = true;
        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();

        // The logout result is not inspected; the busy flag is cleared and a default ResultAPI is
        // reported once all providers have answered.
        ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI result) {
                isInProgressSign = false;
                onSignOutFinish(new ResultAPI(), fApiName, listener);
            }
        });
    }

    /**
     * Links another provider to the signed-in player. It rejects with -1 when that type is already
     * linked or has no ProviderImpl, and with -9 when nobody is signed in. It sets the busy flag
     * only after all checks, logs in with the provider, and clears the flag itself only when that
     * login fails.
     */
    public synchronized void connect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ConnectListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[connect] Need AuthV4 setup first.");
            ResultAPI result = new ResultAPI(-7, "[connect] Need AuthV4 setup first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[connect] ProviderType is null.");
            ResultAPI result = new ResultAPI(-1, "[connect] ProviderType is null.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[connect] Sign is already in progress.");
            ResultAPI result = new ResultAPI(-3, "[connect] Sign is already in progress.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[connect] Need sign in first.");
            ResultAPI result = new ResultAPI(-9, "[connect] Need sign in first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer.providerInfoData != null && currentPlayer.providerInfoData.get(providerType) != null) {
            Logger.w(AuthV4.TAG, "[connect] this provider type is already connected, disconnect first.");
            ResultAPI result = new ResultAPI(-1, "[connect] this provider type is already connected, disconnect first.");
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        if (provider == null) {
            String strLog = "[connect] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onConnectFinish(result, null, fApiName, listener);
            return;
        }

        isInProgressSign = true;
        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                if (result.isSuccess()) {
                        internalConnect(provider, fApiName, listener);
                } else {
                    isInProgressSign = false;
                    onConnectFinish(result, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Sends the provider's identity to the server. On success the provider info is added to
     * currentPlayer and persisted, then the profile is uploaded before finishing. On failure with
     * -11 the server's conflict player is kept for the conflict APIs. Either way the listener
     * receives responseAuthConnect.conflictPlayerInfo, which may be null.
     */
    private void internalConnect(final ProviderImpl provider, final String fApiName, final AuthV4.AuthV4ConnectListener listener) {
        Logger.i(AuthV4.TAG, "internalConnect");
        AuthV4Network.getInstance().authConnect(provider.getMyType(), provider.getUserId(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthConnect responseAuthConnect = new AuthV4Network.ResponseAuthConnect(httpClientResponse);
                responseAuthConnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        if (responseAuthConnect.isSuccess()) {
                            // Assumes currentPlayer and its providerInfoData are still present; a
                            // sign-out while the request is in flight is prevented because signOut
                            // rejects while isInProgressSign is set.
                            currentPlayer.providerInfoData.put(provider.getMyType(), provider.getMyProviderInfo());
                            Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                            Property.getInstance().writeProperties();
                            provider.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                @Override
                                public void onProviderUploadProfileListener(ResultAPI result) {
                                    isInProgressSign = false;
                                    onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                                }
                            });
                        } else {
                            if (responseAuthConnect.result.errorCode == -11) {
                                recentConflictPlayerInfo = responseAuthConnect.conflictPlayerInfo;
                            }
                            isInProgressSign = false;
                            onConnectFinish(responseAuthConnect.result, responseAuthConnect.conflictPlayerInfo, fApiName, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlinks a provider from the signed-in player. It requires the type to be linked, otherwise
     * -1, and sends the stored provider user id. On success the entry is removed, the player is
     * persisted and that provider is logged out before finishing. The logout's own result is
     * ignored.
     */
    public synchronized void disconnect(final AuthV4.ProviderType providerType, final AuthV4.AuthV4DisconnectListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.");
            ResultAPI result = new ResultAPI(-7, "[disconnect] Need AuthV4 setup first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[disconnect] ProviderType is null.");
            ResultAPI result = new ResultAPI(-1, "[disconnect] ProviderType is null.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[disconnect] Sign is already in progress.");
            ResultAPI result = new ResultAPI(-3, "[disconnect] Sign is already in progress.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[disconnect] Need sign in first.");
            ResultAPI result = new ResultAPI(-9, "[disconnect] Need sign in first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        if (currentPlayer.providerInfoData == null || currentPlayer.providerInfoData.get(providerType) == null) {
            Logger.w(AuthV4.TAG, "[disconnect] this provider type is already disconnected, connect first.");
            ResultAPI result = new ResultAPI(-1, "[disconnect] this provider type is already disconnected, connect first.");
            onDisconnectFinish(result, fApiName, listener);
            return;
        }

        isInProgressSign = true;
        AuthV4Network.getInstance().authDisconnect(providerType, currentPlayer.providerInfoData.get(providerType).providerUserId, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseAuthDisconnect responseAuthDisconnect = new AuthV4Network.ResponseAuthDisconnect(httpClientResponse);
                responseAuthDisconnect.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                    @Override
                    public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                        if (responseAuthDisconnect.isSuccess()) {
                            currentPlayer.providerInfoData.remove(providerType);
                            Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                            Property.getInstance().writeProperties();
                            ProviderImpl provider = ProviderImpl.getInstance(providerType);
                            provider.logout(new ProviderImpl.ProviderLogoutListener() {
                                @Override
                                public void onProviderLogoutListener(ResultAPI result) {
                                    isInProgressSign = false;
                                    onDisconnectFinish(responseAuthDisconnect.result, fApiName, listener);
                                }
                            });
                        } else {
                            isInProgressSign = false;
                            onDisconnectFinish(responseAuthDisconnect.result, fApiName, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * Resolves a pending connect conflict by the player the user picked. Choosing the current
     * player id binds the conflicting provider to that player; any other positive id switches to
     * the conflicting account. Example: current player 100 and conflict player 200; selecting 100
     * binds, selecting 200 signs out locally and signs in again through the conflicting provider.
     * Ids of zero or below return -1.
     */
    public void selectConflict(long selectedPlayerId, AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need AuthV4 setup first.");
            ResultAPI result = new ResultAPI(-7, "[selectConflict] Need AuthV4 setup first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (selectedPlayerId <= 0) {
            String strLog = "[selectConflict] Invaild selectedPlayerId: " + selectedPlayerId;
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.");
            ResultAPI result = new ResultAPI(-3, "[selectConflict] Sign is already in progress.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need sign in first.");
            ResultAPI result = new ResultAPI(-9, "[selectConflict] Need sign in first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }


        // Requires a conflict recorded by internalConnect; providerInfoData is expected to be
        // non-null whenever recentConflictPlayerInfo is set.
        if (recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()) {
            Logger.w(AuthV4.TAG, "[selectConflict] Conflict PlayerInfo is null.");
            ResultAPI result = new ResultAPI(-1, "[selectConflict] Conflict PlayerInfo is null.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String strLog = "[selectConflict] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;
        // Uses the first non-null provider entry in the map's iteration order as the conflicting
        // provider; the later bind or switch acts on that one entry.
        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        isInProgressSign = true;
        if (currentPlayer.playerId == selectedPlayerId) {
            internalSelectConflictBind(conflictProviderInfo, fApiName, listener);
        } else {
            internalSelectConflictSwitch(conflictProviderInfo, fApiName, listener);
        }
    }

    /**
     * Asks the server to move the conflicting provider onto the current player. On success the
     * entry is copied into currentPlayer, persisted, the conflict is cleared and, when a
     * ProviderImpl exists, the profile is uploaded before finishing. Failures leave the conflict
     * in place so the user can choose again.
     */
    private void internalSelectConflictBind(final AuthV4.ProviderInfo conflictProviderInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSelectConflictBind");
        AuthV4Network.getInstance().authSelectIDP(conflictProviderInfo.providerType, conflictProviderInfo.providerUserId,
                recentConflictPlayerInfo.playerId, new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                        final AuthV4Network.ResponseAuthSelectIDP responseAuthSelectIDP = new AuthV4Network.ResponseAuthSelectIDP(httpClientResponse);
                        responseAuthSelectIDP.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                            @Override
                            public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                                if (responseAuthSelectIDP.isSuccess()) {
                                    currentPlayer.providerInfoData.put(conflictProviderInfo.providerType, conflictProviderInfo);
                                    Property.getInstance().setValue("authv4.player_info_json", currentPlayer.serialize());
                                    Property.getInstance().writeProperties();
                                    recentConflictPlayerInfo = null;

                                    ProviderImpl providerImpl = ProviderImpl.getInstance(conflictProviderInfo.providerType);
                                    if (providerImpl != null) {
                                        providerImpl.uploadProfile(new ProviderImpl.ProviderUploadProfileListener() {
                                            @Override
                                            public void onProviderUploadProfileListener(ResultAPI result) {
                                                isInProgressSign = false;
                                                onSignInFinish(responseAuthSelectIDP.result, currentPlayer, fApiName, listener);
                                            }
                                        });
                                    } else {
                                        isInProgressSign = false;
                                        onSignInFinish(responseAuthSelectIDP.result, currentPlayer, fApiName, listener);
                                    }
                                } else {
                                    isInProgressSign = false;
                                    onSignInFinish(responseAuthSelectIDP.result, currentPlayer, fApiName, listener);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Switches accounts. It logs out every provider of the current player except the conflicting
     * one, without waiting for those callbacks, then clears the in-memory and stored session and
     * the conflict. It calls signIn with the conflicting provider type last. The busy flag must be
     * cleared before that call, or signIn would answer -3. The emptied session is what lets
     * signIn's remain-session check pass.
     */
    private void internalSelectConflictSwitch(final AuthV4.ProviderInfo conflictProviderInfo, final String fApiName, final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "internalSelectConflictSwitch");

        for (AuthV4.ProviderType type : currentPlayer.providerInfoData.keySet()) {
            if (type != conflictProviderInfo.providerType) {
                ProviderImpl.getInstance(type).logout(new ProviderImpl.ProviderLogoutListener() {
                    @Override
                    public void onProviderLogoutListener(ResultAPI result) {
                    }
                });
            }
        }

        currentPlayer = null;
        Property.getInstance().setValue("authv4.player_info_json", "");
        Property.getInstance().writeProperties();
        recentConflictPlayerInfo = null;
        isInProgressSign = false;

        signIn(conflictProviderInfo.providerType, listener);
    }

    /**
     * Keeps the current player and drops the conflict by logging out the conflicting provider.
     * Once that logout answers, whatever its result, the listener gets a 0 result. Every callback
     * here goes through Android.runOnMainThread rather than mainLooperHandler.
     */
    public void resolveConflict(final AuthV4.AuthV4ResolveConflictListener listener) {
        Logger.i(AuthV4.TAG, "resolveConflict");
        Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[resolveConflict] Need AuthV4 setup first.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Sign is already in progress.");
            final ResultAPI result = new ResultAPI(-3, "[resolveConflict] Sign is already in progress.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Need sign in first.");
            final ResultAPI result = new ResultAPI(-9, "[resolveConflict] Need sign in first.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        if (recentConflictPlayerInfo == null || recentConflictPlayerInfo.providerInfoData.isEmpty()) {
            Logger.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.");
            final ResultAPI result = new ResultAPI(-1, "[resolveConflict] Conflict PlayerInfo is null.");
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        String strLog = "[resolveConflict] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;
        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, strLog);
            final ResultAPI result = new ResultAPI(-1, strLog);
            Android.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthV4ResolveConflict(result);
                }
            });
            return;
        }

        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;
        isInProgressSign = true;
        ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
        // The busy flag stays set until the provider logout answers, so other sign calls get -3 in
        // the meantime.
        conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
            @Override
            public void onProviderLogoutListener(ResultAPI resultAPI) {
                Logger.w(AuthV4.TAG, "[resolveConflict] " + conflictProviderType + " logout: " + resultAPI);
                recentConflictPlayerInfo = null;
                isInProgressSign = false;
                String strLog = "[resolveConflict] " + conflictProviderType + " SUCCESS";
                Logger.w(AuthV4.TAG, strLog);
                final ResultAPI result = new ResultAPI(0, strLog);
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthV4ResolveConflict(result);
                    }
                });
            }
        });
    }

    public boolean isAutoSignIn() {
        return isAutoSignIn;
    }

    public AuthV4.PlayerInfo getPlayerInfo() {
        return currentPlayer;
    }

    public boolean isSetup() {
        return isSetup;
    }

    /**
     * Fetches profiles for the given player ids without needing a signed-in player or an idle busy
     * flag. A null list returns -1, while an empty list is passed to the network as is. When the
     * signed-in player appears in a successful response, its name and image URL are updated and
     * persisted. The listener always receives the response's own result and list.
     */
    public void getProfile(ArrayList<Long> playerIdList, final AuthV4.AuthV4GetProfileListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null");
            return;
        }

        if (!isSetup) {
            String strLog = "[getProfile] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, strLog);
            final ResultAPI result = new ResultAPI(-7, strLog);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4GetProfile(result, null);
                }
            });
            return;
        }

        if (playerIdList == null) {
            String strLog = "[getProfile] player id list is null.";
            Logger.w(AuthV4.TAG, strLog);
            final ResultAPI result = new ResultAPI(-1, strLog);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4GetProfile(result, null);
                }
            });
            return;
        }

        ProfileNetwork.getInstance().getPlayer(playerIdList, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final ProfileNetwork.ResponseGetPlayer responseGetPlayer = new ProfileNetwork.ResponseGetPlayer(httpClientResponse);

                if (currentPlayer != null && responseGetPlayer.isSuccess() && responseGetPlayer.profileInfoList != null) {
                    for (AuthV4.ProfileInfo profileInfo: responseGetPlayer.profileInfoList) {
                        if (currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                            break;
                        }
                    }
                }

                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseGetPlayer.result.toString());
                        listener.onAuthV4GetProfile(responseGetPlayer.result, responseGetPlayer.profileInfoList);
                    }
                });
            }
        });
    }

    /**
     * Opens a web view listing identity providers, using a POST body of app and device fields, for
     * a user with no session (otherwise -8). The returned scheme URL's "idp" query parameter is
     * mapped to a ProviderType and passed to signIn. An empty result means the user cancelled
     * (-6); a parse error or an unknown idp gives -8.
     */
    public void showSignIn(final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            String strLog = "[showSignIn] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-7, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            String strLog = "[showSignIn] Sign is already in progress";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-3, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String playerInfoJson = Property.getInstance().getValue("authv4.player_info_json");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(playerInfoJson);
        if (playerInfo != null || currentPlayer != null) {
            String strLog = "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-8, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        isInProgressSign = true;
        // The did saved during provision/get identifies the device to the web page; checkNull is
        // applied to it and to every other field in the body.
        String did = Property.getInstance().getValue("authv4.did");

        JSONObject jsonPostData = new JSONObject();
        try {
            jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            jsonPostData.put("did", AuthV4Network.checkNull(did));
            jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.4.1"));
            jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            jsonPostData.put("os", "A");
            jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonPostData.put("country", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
            jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
        } catch (Exception e) {
            isInProgressSign = false;
            String strLog = "[showSignIn] invalid post data. " + e.toString();
            Logger.w(AuthV4.TAG, strLog);
            final ResultAPI result = new ResultAPI(-1, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        String postData = jsonPostData.toString();
        AuthV4WebViewDialog authV4WebViewDialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/idp",
                postData,
                "hive",
                "signin",
                AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String select) {
                        Logger.d(AuthV4.TAG, "showSignIn scheme: " + select);
                        if (!TextUtils.isEmpty(select)) {
                            try {
                                Uri uri = Uri.parse(select);
                                String strIdp = uri.getQueryParameter("idp");
                                AuthV4.ProviderType providerType = AuthV4.ProviderType.getProviderType(strIdp);
                                Logger.d(AuthV4.TAG, "showSignIn providerType: " + providerType);
                                if (providerType == null) {
                                    throw new Exception("provider type is null");
                                }

                                // Cleared before calling signIn because signIn rejects with -3
                                // while the flag is set; signIn then sets it again for the actual
                                // sign-in.
                                isInProgressSign = false;
                                signIn(providerType, listener);
                            } catch (Exception e) {
                                isInProgressSign = false;
                                String strLog = "[showSignIn] webView scheme parse error: " + select + " Exception: " + e.toString();
                                Logger.w(AuthV4.TAG, strLog);
                                ResultAPI result = new ResultAPI(-8, strLog);
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        } else {
                            isInProgressSign = false;
                            String strLog = "[showSignIn] webView select error (canceled)";
                            Logger.w(AuthV4.TAG, strLog);
                            ResultAPI result = new ResultAPI(-6, strLog);
                            onSignInFinish(result, null, fApiName, listener);
                        }
                    }
                });
        authV4WebViewDialog.show();
    }

    /**
     * Shows a web view in which the user picks between the current and the conflicting player.
     * Each supplied map is placed into the current or the conflict slot by its "player_id". The
     * filled slots choose view_id: both give "bs", current only gives "bind", conflict only gives
     * "switch". Example: current player 100, conflict player 200, maps with player_id 100 and 200
     * give "bs" and data [current, conflict].
     */
    public void showConflictSelection(Map<String, Object> currentPlayerData, Map<String, Object> conflictPlayerData, final AuthV4.AuthV4SignInListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            String strLog = "[showConflictSelection] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-7, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (isInProgressSign) {
            String strLog = "[showConflictSelection] Sign is already in progress";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-3, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.");
            ResultAPI result = new ResultAPI(-9, "[showConflictSelection] Need sign in first.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (recentConflictPlayerInfo == null) {
            Logger.w(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.");
            ResultAPI result = new ResultAPI(-1, "[showConflictSelection] Conflict PlayerInfo is null.");
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        if (currentPlayerData == null && conflictPlayerData == null) {
            String strLog = "[showConflictSelection] currentPlayerData, conflictPlayerData is null.";
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        final String strLog = "[showConflictSelection] Conflict ProviderInfo is null. ";
        AuthV4.ProviderInfo conflictProviderInfo = null;
        for (AuthV4.ProviderInfo info : recentConflictPlayerInfo.providerInfoData.values()) {
            if (info != null) {
                conflictProviderInfo = info;
                break;
            }
        }

        if (conflictProviderInfo == null) {
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        final AuthV4.ProviderType conflictProviderType = conflictProviderInfo.providerType;
        isInProgressSign = true;

        String did = Property.getInstance().getValue("authv4.did");

        JSONObject jsonPostData = new JSONObject();

        JSONObject jsCurrentPlayerData = null;
        JSONObject jsConflictPlayerData = null;
        try {
            if (currentPlayerData != null) {
                // "player_id" must be stored as a Long: a missing key fails on unboxing and
                // another numeric type fails the cast, and both are caught below as -1. A map
                // whose id matches neither player fills no slot.
                long currentPlayerDataPlayerId = (Long) currentPlayerData.get("player_id");
                if (currentPlayer.playerId == currentPlayerDataPlayerId) {
                    jsCurrentPlayerData = (JSONObject) Android.mapToJSON(currentPlayerData);
                } else if (recentConflictPlayerInfo.playerId == currentPlayerDataPlayerId) {
                    jsConflictPlayerData = (JSONObject) Android.mapToJSON(currentPlayerData);
                }
            }

            if (conflictPlayerData != null) {
                long conflictPlayerDataPlayerId = (Long) conflictPlayerData.get("player_id");
                if (currentPlayer.playerId == conflictPlayerDataPlayerId) {
                    jsCurrentPlayerData = (JSONObject) Android.mapToJSON(conflictPlayerData);
                } else if (recentConflictPlayerInfo.playerId == conflictPlayerDataPlayerId){
                    jsConflictPlayerData = (JSONObject) Android.mapToJSON(conflictPlayerData);
                }
            }

            jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            jsonPostData.put("did", AuthV4Network.checkNull(did));
            jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.4.1"));
            jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            jsonPostData.put("os", "A");
            jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonPostData.put("country", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
            jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            if (jsCurrentPlayerData != null && jsConflictPlayerData != null) {
                jsonPostData.put("view_id", AuthV4Network.checkNull("bs"));
            } else if (jsCurrentPlayerData != null && jsConflictPlayerData == null) {
                jsonPostData.put("view_id", AuthV4Network.checkNull("bind"));   // bind
            } else if (jsCurrentPlayerData == null && jsConflictPlayerData != null ) {
                jsonPostData.put("view_id", AuthV4Network.checkNull("switch")); // switch
            } else {
                // Neither map matched either player, so there is nothing to show; the catch below
                // clears the busy flag and reports -1.
                throw new Exception("currentPlayerData and conflictPlayerData are invaild.");
            }

            JSONArray data = new JSONArray();
            if (jsCurrentPlayerData != null) {
                data.put(jsCurrentPlayerData);
            }
            if (jsConflictPlayerData != null) {
                data.put(jsConflictPlayerData);
            }
            jsonPostData.put("data", data);
        } catch (Exception e) {
            isInProgressSign = false;
            String jsonLogMsg = "[selectLogin] invalid post data: " + e.toString();
            Logger.w(AuthV4.TAG, jsonLogMsg);
            ResultAPI result = new ResultAPI(-1, jsonLogMsg);
            onSignInFinish(result, null, fApiName, listener);
            return;
        }

        final String postData = jsonPostData.toString();
        AuthV4WebViewDialog authV4WebViewDialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/view/selectidp",
                postData,
                "hive",
                "selectidp",
                AuthV4WebViewDialog.CloseButtonType.TYPE_X,
                new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String select) {
                        Logger.d(AuthV4.TAG, "selectLogin scheme: " + select);
                        if (!TextUtils.isEmpty(select)) {
                            try {
                                Uri uri = Uri.parse(select);
                                String action = uri.getQueryParameter("action");
                                // "success" hands the chosen "playerid" to selectConflict, after
                                // clearing the busy flag that selectConflict checks. A missing or
                                // non-numeric id throws in parseLong and is reported as -8.
                                if(TextUtils.equals(action, "success")) {
                                    String playerid = uri.getQueryParameter("playerid");
                                    isInProgressSign = false;
                                    selectConflict(Long.parseLong(playerid), listener);
                                } else if(TextUtils.equals(action, "cancel")) {
                                    ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
                                    conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
                                        @Override
                                        public void onProviderLogoutListener(ResultAPI resultAPI) {
                                            Logger.w(AuthV4.TAG, conflictProviderType + " logout: " + resultAPI);
                                            recentConflictPlayerInfo = null;
                                            isInProgressSign = false;
                                            String strLog = "[selectLogin] webView scheme canceled";
                                            Logger.w(AuthV4.TAG, strLog);
                                            ResultAPI result = new ResultAPI(-6, strLog);
                                            onSignInFinish(result, null, fApiName, listener);
                                        }
                                    });
                                } else {
                                    isInProgressSign = false;
                                    String strLog = "[selectLogin] webView scheme (action) parse error: " + action;
                                    Logger.w(AuthV4.TAG, strLog);
                                    ResultAPI result = new ResultAPI(-8, strLog);
                                    onSignInFinish(result, null, fApiName, listener);
                                }
                            } catch (Exception e) {
                                isInProgressSign = false;
                                String strLog = "[selectLogin] webView scheme parse error: " + select;
                                Logger.w(AuthV4.TAG, strLog);
                                ResultAPI result = new ResultAPI(-8, strLog);
                                onSignInFinish(result, null, fApiName, listener);
                            }
                        } else {
                            final ProviderImpl conflictProvider = ProviderImpl.getInstance(conflictProviderType);
                            conflictProvider.logout(new ProviderImpl.ProviderLogoutListener() {
                                @Override
                                public void onProviderLogoutListener(ResultAPI resultAPI) {
                                    Logger.w(AuthV4.TAG, conflictProviderType + " logout: " + resultAPI);
                                    recentConflictPlayerInfo = null;
                                    isInProgressSign = false;
                                    String strLog = "[selectLogin] webView select error (canceled)";
                                    Logger.w(AuthV4.TAG, strLog);
                                    ResultAPI result = new ResultAPI(-6, strLog);
                                    onSignInFinish(result, null, fApiName, listener);
                                }
                            });
                        }
                    }
                });
        authV4WebViewDialog.show();
    }

    /**
     * Opens the profile page for playerId. When the signed-in player has a HIVE provider entry but
     * no stored session, it first fetches one. isMe is true only when that fetch succeeded in this
     * call, and then the profile is refreshed after the page closes. In all other cases the page
     * opens directly.
     */
    public void showProfile(final long playerId, final AuthV4.AuthV4ShowProfileListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            String strLog = "[showProfile] Need AuthV4 setup first";
            Logger.w(AuthV4.TAG, strLog);
            final ResultAPI result = new ResultAPI(-7, strLog);
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowProfile(result);
                }
            });
            return;
        }

        if (currentPlayer != null) {
            AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            String hiveSession = Property.getInstance().getValue("authv4.hive_session");
            if (providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                        final MembershipNetwork.ResponseGetSession responseGetSession = new MembershipNetwork.ResponseGetSession(httpClientResponse);
                        if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                            Property.getInstance().writeProperties();
                            internalShowProfile(fApiName, playerId, true, listener);
                        } else {
                            internalShowProfile(fApiName, playerId, false, listener);
                        }
                    }
                });
            } else {
                internalShowProfile(fApiName, playerId, false, listener);
            }
        } else {
            internalShowProfile(fApiName, playerId, false, listener);
        }
    }

    /**
     * Builds the POST body on the main looper and shows the profile web view. When no player is
     * signed in, reading currentPlayer.playerId throws inside the try, so the caller gets -1
     * instead of a page. When the page closes, the listener always gets a 0 result carrying the
     * close message; with isMe the profile is first reloaded through getProfile, whose result is
     * only logged.
     */
    private void internalShowProfile(final String fApiName, final long playerId, final boolean isMe, final AuthV4.AuthV4ShowProfileListener listener) {
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                String did = Property.getInstance().getValue("authv4.did");
                String uid = null;
                AuthV4.ProviderInfo providerInfo = currentPlayer != null ? currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE) : null;
                if (providerInfo != null) {
                    uid = providerInfo.providerUserId;
                }
                String hiveSession = Property.getInstance().getValue("authv4.hive_session");

                JSONObject jsonPostData = new JSONObject();
                try {
                    jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
                    jsonPostData.put("did", AuthV4Network.checkNull(did));
                    jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.4.1"));
                    jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
                    jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
                    jsonPostData.put("os", "A");
                    jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
                    jsonPostData.put("country", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveCountry()));
                    jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
                    jsonPostData.put("player_id", currentPlayer.playerId);
                    jsonPostData.put("authorization", AuthV4Network.checkNull(currentPlayer.playerToken));
                    jsonPostData.put("user_id", AuthV4Network.checkNull(uid));
                    // The session key comes from Property, so a session fetched by showProfile
                    // just before this is already included.
                    jsonPostData.put("session_key", AuthV4Network.checkNull(hiveSession));
                    jsonPostData.put("is_ingame", "Y");
                } catch (Exception e) {
                    String strLog = "[showProfile] invalid post data. " + e.toString();
                    Logger.w(AuthV4.TAG, strLog);
                    final ResultAPI result = new ResultAPI(-1, strLog);
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4ShowProfile(result);
                        }
                    });
                    return;
                }

                String postData = jsonPostData.toString();
                AuthV4WebViewDialog authV4WebViewDialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(),
                        UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_WEB) + "/v4/view/profile/information/" + playerId,
                        postData,
                        "",
                        "",
                        AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                        new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                            @Override
                            public void onWebViewFinish(String select) {
                                String strLog = "[showProfile] webView finish: " + select;
                                Logger.d(AuthV4.TAG, strLog);

                                if (isMe) {
                                    ArrayList<Long> playeridList = new ArrayList<>();
                                    playeridList.add(playerId);
                                    getProfile(playeridList, new AuthV4.AuthV4GetProfileListener() {
                                        @Override
                                        public void onAuthV4GetProfile(ResultAPI result, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                                            Logger.d(AuthV4.TAG, "[showProfile] getProfile me: " + result.toString());
                                            final ResultAPI finalResult = new ResultAPI(0, strLog);
                                            mainLooperHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
                                                    listener.onAuthV4ShowProfile(finalResult);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    final ResultAPI finalResult = new ResultAPI(0, strLog);
                                    mainLooperHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, finalResult.toString());
                                            listener.onAuthV4ShowProfile(finalResult);
                                        }
                                    });
                                }
                            }
                        });
                authV4WebViewDialog.show();
            }
        });
    }

    /**
     * Opens the cafe page. When the signed-in player has a HIVE provider entry and no member
     * session is stored, a session is fetched first. The page opens whether or not that fetch
     * succeeds.
     */
    public void showCafe(final AuthV4.AuthV4ShowCafeListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showCafe] AuthV4ShowCafeListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showCafe] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[showCafe] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowCafe(result);
                }

            });
            return;
        }

        AuthV4.ProviderInfo providerInfo = null;
        if (currentPlayer != null) {
            providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
        }
        String member = Property.getInstance().getValue("authv4.hive_member_session");
        if (providerInfo != null && TextUtils.isEmpty(member)) {
            MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    final MembershipNetwork.ResponseGetSession responseGetSession = new MembershipNetwork.ResponseGetSession(httpClientResponse);
                    if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                        Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                        Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                        Property.getInstance().writeProperties();
                    }
                    internalShowCafe(fApiName, listener);
                }
            });
        } else {
            internalShowCafe(fApiName, listener);
        }
    }

    /**
     * Restores the cookies into HiveGraph before the page loads: "peppermint" with the stored
     * member session, when there is one, and "vid_type" set to "v4". When the dialog closes, the
     * listener always gets a default ResultAPI, whatever the dialog reported.
     */
    private void internalShowCafe(final String fApiName, final AuthV4.AuthV4ShowCafeListener listener) {
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/cafe";
        String peppermint = Property.getInstance().getValue("authv4.hive_member_session");
        HashMap<String, String> cookie = new HashMap<String, String>();
        if (!TextUtils.isEmpty(peppermint)) {
            cookie.put("peppermint", peppermint);
        }
        cookie.put("vid_type", "v4");
        HiveGraph.restoreCookie(cookie);
        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SocialDialog sd = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(ResultAPI result) {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, new ResultAPI().toString());
                        listener.onAuthV4ShowCafe(new ResultAPI());
                    }
                });

                sd.show();
            }
        });
    }

    /**
     * Same flow as showCafe, for the inquiry page: fetch a member session only when a HIVE
     * provider entry exists and none is stored, then open the page.
     */
    public void showInquiry(final AuthV4.AuthV4ShowInquiryListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[showInquiry] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowInquiry(result);
                }

            });
            return;
        }

        AuthV4.ProviderInfo providerInfo = null;
        if (currentPlayer != null) {
            providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
        }
        String member = Property.getInstance().getValue("authv4.hive_member_session");
        if (providerInfo != null && TextUtils.isEmpty(member)) {
            MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    final MembershipNetwork.ResponseGetSession responseGetSession = new MembershipNetwork.ResponseGetSession(httpClientResponse);
                    if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                        Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                        Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                        Property.getInstance().writeProperties();
                    }
                    internalShowInquiry(fApiName, listener);
                }
            });
        } else {
            internalShowInquiry(fApiName, listener);
        }
    }

    /**
     * Same cookie setup as internalShowCafe for the "/inquiry" page; the listener always receives
     * a default ResultAPI when the dialog closes.
     */
    private void internalShowInquiry(final String fApiName, final AuthV4.AuthV4ShowInquiryListener listener) {
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN) + "/inquiry";
        String peppermint = Property.getInstance().getValue("authv4.hive_member_session");
        HashMap<String, String> cookie = new HashMap<String, String>();
        if (!TextUtils.isEmpty(peppermint)) {
            cookie.put("peppermint", peppermint);
        }
        cookie.put("vid_type", "v4");
        HiveGraph.restoreCookie(cookie);
        Android.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SocialDialog sd = new SocialDialog(url, true, new SocialHive.ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(ResultAPI result) {
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, new ResultAPI().toString());
                        listener.onAuthV4ShowInquiry(new ResultAPI());
                    }
                });

                sd.show();
            }
        });
    }

    /**
     * Shows the terms dialog for the review URL saved during provision/get, or for an empty URL
     * when none was saved. The listener gets a default success result once the dialog is
     * dismissed.
     */
    public void showTerms(final AuthV4.AuthV4ShowTermsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[showTerms] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4ShowTerms(result);
                }

            });
            return;
        }

        String reviewUrl = Property.getInstance().getValue("authv4.agreement_review_url");
        Logger.d(AuthV4.TAG, "[showTerms] reviewUrl: " + reviewUrl);
        final TermsDialog dialog = new TermsDialog(HiveActivity.getRecentActivity());
        if (TextUtils.isEmpty(reviewUrl)) {
            reviewUrl = "";
        }
        dialog.setUrl(reviewUrl);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ResultAPI result = new ResultAPI();
                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                        listener.onAuthV4ShowTerms(result);
                    }
                });
            }
        });
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Shows the adult confirmation dialog for the signed-in player. It requires setup, an idle
     * busy flag and a signed-in player, answering -7, -3 or -9 otherwise. The dialog's own result
     * is forwarded to the listener unchanged, from whatever thread the dialog calls back on.
     */
    public void showAdultConfirm(final AuthV4.AuthV4AdultConfirmListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[showAdultConfirm] need setup first");
            final ResultAPI result = new ResultAPI(-7, "[showAdultConfirm] need setup first");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        if (isInProgressSign) {
            Logger.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.");
            final ResultAPI result = new ResultAPI(-3, "[selectConflict] Sign is already in progress.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[selectConflict] Need sign in first.");
            final ResultAPI result = new ResultAPI(-9, "[selectConflict] Need sign in first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4AdultConfirm(result);
                }
            });
            return;
        }

        final AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(Configuration.getContext(), currentPlayer, new Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI result) {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4AdultConfirm(result);
            }
        });
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                adultConfirmDialog.show();
            }
        });
    }

    /**
     * Logs in with a provider only to report its device-side account, without touching the
     * signed-in player or the busy flag. Provider info is returned only when the login succeeds,
     * otherwise null.
     */
    public void checkProvider(final AuthV4.ProviderType providerType, final AuthV4.AuthV4CheckProviderListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.");
            ResultAPI result = new ResultAPI(-7, "[checkProvider] Need AuthV4 setup first.");
            onCheckProviderFinish(result, null, fApiName, listener);
            return;
        }

        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[checkProvider] ProviderType is null.");
            ResultAPI result = new ResultAPI(-1, "[checkProvider] ProviderType is null.");
            onCheckProviderFinish(result, null, fApiName, listener);
            return;
        }

        final ProviderImpl provider = ProviderImpl.getInstance(providerType);
        if (provider == null) {
            String strLog = "[checkProvider] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, strLog);
            ResultAPI result = new ResultAPI(-1, strLog);
            onCheckProviderFinish(result, null, fApiName, listener);
            return;
        }

        provider.login(new ProviderImpl.ProviderLoginListener() {
            @Override
            public void onProviderLoginListener(ResultAPI result) {
                onCheckProviderFinish(result, result.isSuccess() ? provider.getMyProviderInfo() : null, fApiName, listener);
            }
        });
    }

    /**
     * Asks the server for current maintenance notices. When isShow is set and notices exist, they
     * are shown one after another through createMaintenanceRunnable and the listener is called
     * after the last is dismissed; otherwise it is called at once. Every path passes the
     * response's own result and list, which may be null on failure.
     */
    public void checkMaintenance(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[checkMaintenance] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }

        AuthV4Network.getInstance().provisionMaintenance(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseProvisionMaintenance responseProvisionMaintenance = new AuthV4Network.ResponseProvisionMaintenance(httpClientResponse);
                if (responseProvisionMaintenance.isSuccess()) {
                    if (isShow && responseProvisionMaintenance.maintenanceInfoList != null && responseProvisionMaintenance.maintenanceInfoList.size() > 0) {
                        Runnable maintenanceRunnable = createMaintenanceRunnable(0, responseProvisionMaintenance.maintenanceInfoList, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                        listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                                    }
                                });
                            }
                        });
                        mainLooperHandler.post(maintenanceRunnable);
                    } else {
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                                listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                            }
                        });
                    }
                } else {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProvisionMaintenance.result.toString());
                            listener.onAuthV4Maintenance(responseProvisionMaintenance.result, responseProvisionMaintenance.maintenanceInfoList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks whether this device or user is blacklisted. With isShow the response's dialog step
     * runs first and the listener gets that step's result; otherwise it gets the response's own
     * result. The info list holds the single blacklist entry when present, otherwise it is empty,
     * never null.
     */
    public void checkBlacklist(final boolean isShow, final AuthV4.AuthV4MaintenanceListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null");
            return;
        }

        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first");
            final ResultAPI result = new ResultAPI(-7, "[checkBlacklist] Need AuthV4 setup first");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Maintenance(result, null);
                }
            });
            return;
        }

        AuthV4Network.getInstance().blacklist(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                final AuthV4Network.ResponseBlacklist responseBlacklist = new AuthV4Network.ResponseBlacklist(httpClientResponse);
                if (isShow) {
                    responseBlacklist.showBlacklistDialog(new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfo) {
                            mainLooperHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<AuthV4.AuthV4MaintenanceInfo> infoList = new ArrayList<>();
                                    if (responseBlacklist.blacklistInfo != null) {
                                        infoList.add(responseBlacklist.blacklistInfo);
                                    }
                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                                    listener.onAuthV4Maintenance(result, infoList);
                                }
                            });
                        }
                    });
                } else {
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AuthV4.AuthV4MaintenanceInfo> infoList = new ArrayList<>();
                            if (responseBlacklist.blacklistInfo != null) {
                                infoList.add(responseBlacklist.blacklistInfo);
                            }
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseBlacklist.result.toString());
                            listener.onAuthV4Maintenance(responseBlacklist.result, infoList);
                        }
                    });

                }
            }
        });
    }

    /**
     * Holds the listener registered through setProviderChangedListener; a null listener is
     * rejected with a log and keeps the previous one.
     */
    protected static AuthV4.AuthV4CheckProviderListener checkProviderListener = null;

    public void setProviderChangedListener(AuthV4.AuthV4CheckProviderListener listener) {
        if (listener == null) {
            Logger.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null");
            return;
        }
        checkProviderListener = listener;
    }

    public void onStart(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    /**
     * Full reset of this SDK state. It signs out first; when that fails, for example before setup
     * or while busy, all providers are still logged out. It then clears IAP transaction data, the
     * IAP log sender and the whole property file, and finally every flag and cached player. After
     * this, setup must run again before any API works.
     */
    public void reset() {
        signOut(new AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI result) {
                if (result.isFailure()) {
                    ProviderImpl.allLogout(new ProviderImpl.ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {

                        }
                    });
                }

                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();

                Property.getInstance().deletePropertyFile();

                isAutoSignIn = false;
                isSetup = false;
                isInProgressSetup = false;
                isInProgressSign = false;
                isExecutedGetIDPList = false;
                isExecutedAgreement = false;
                // Setting this to null means that a later setup whose IDP request fails reports -5
                // instead of reusing an old list.
                appProviderTypeList = null;
                currentPlayer = null;
                recentConflictPlayerInfo = null;
            }
        });
    }

    /**
     * Comma-joined chunks of up to 100 provider user ids. The friends callback writes them, and
     * the background thread below reads them after the latch opens; null means there is nothing to
     * look up.
     */
    String[] mUids;
    /**
     * Maps a provider's friends to player ids; only FACEBOOK is supported. The getFriends callback
     * splits the ids into chunks and opens a latch. A background thread waits on it, then asks the
     * server for each chunk in turn and merges the returned maps. The listener is called directly
     * from the provider callback or from that thread, not posted to the main looper.
     */
    public void getProviderFriendsList(final AuthV4.ProviderType providerType, final AuthV4.AuthV4ProviderFriendsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.e(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.");
            return;
        }
        if (!isSetup) {
            Logger.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.");
            final ResultAPI result = new ResultAPI(-7, "[getProviderFriendsList] Need AuthV4 setup first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }
        if (providerType == null) {
            Logger.w(AuthV4.TAG, "[getProviderFriendsList] ProviderType is null.");
            final ResultAPI result = new ResultAPI(-1, "[getProviderFriendsList] ProviderType is null.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }
        if (currentPlayer == null) {
            Logger.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.");
            final ResultAPI result = new ResultAPI(-9, "[getProviderFriendsList] Need sign in first.");
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onGetProviderFriendsList(result, providerType, null);
                }
            });
            return;
        }

        final CountDownLatch getProviderFriendsListLatch = new CountDownLatch(1);

        if (providerType == AuthV4.ProviderType.FACEBOOK) {
            ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
            providerImpl.getFriends(new ProviderImpl.ProviderFriendsListener() {
                @Override
                public void onProviderFriendsListener(ResultAPI result, List<String> providerUserIdList) {

                    if (result.isSuccess()) {
                        Logger.w(AuthV4.TAG, "Result Success........... + " + providerUserIdList.size());
                        mUids = null;

                        if (providerUserIdList.size() > 0) {
                            // one comma-joined chunk per 100 user ids
                            String[] uids = new String[(providerUserIdList.size() + 99) / 100];
                            StringBuffer uidsBuffer = new StringBuffer();

                            for (int i = 0, arrayI = 0; i < providerUserIdList.size(); i++) {
                                uidsBuffer.append(providerUserIdList.get(i));

                                // A comma follows every id except the 100th of a chunk and the
                                // very last one; ids a, b, c give "a,b,c".
                                if ((i + 1) % 100 != 0 && i + 1 != providerUserIdList.size()) {
                                    uidsBuffer.append(",");
                                }

                                Logger.w(AuthV4.TAG, " check Buffer " + uidsBuffer.toString());

                                // A chunk is closed after every 100th id and after the last id,
                                // and the slot index moves on only when more ids remain, so the
                                // index never passes the array's end.
                                if ((i + 1) % 100 == 0 || i + 1 == providerUserIdList.size()) {
                                    uids[arrayI] = uidsBuffer.toString();
                                    Logger.w(AuthV4.TAG, " complete uids " + arrayI + " = " + uids[arrayI]);

                                    if (i + 1 != providerUserIdList.size()) {
                                        arrayI++;
                                        uidsBuffer = new StringBuffer();
                                    }
                                }
                            }
                            mUids = uids;
                        } else {

                            Logger.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.");
                            ResultAPI resultGetFriend = new ResultAPI(0, "[getProviderFriendsList] provider getFriend Friend : 0.");
                            // Zero friends is reported as result 0 with an empty map; mUids stays
                            // null, so the background thread exits without calling the listener a
                            // second time.
                            listener.onGetProviderFriendsList(resultGetFriend, providerType, new HashMap<String, Long>());
                        }
                        getProviderFriendsListLatch.countDown();
                    } else {
                        mUids = null;
                        // The latch is opened before the failure callback so the waiting thread
                        // does not block forever; it then finds mUids null and exits.
                        getProviderFriendsListLatch.countDown();
                        Logger.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.");
                        ResultAPI resultGetFriend = new ResultAPI(-8, "[getProviderFriendsList] provider getFriend Fail.");
                        listener.onGetProviderFriendsList(resultGetFriend, providerType, null);
                    }
                }
            });

            // Waits off the calling thread, because the provider callback must run and open the
            // latch before the chunk lookups can start.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.w(AuthV4.TAG, " Wait Get Profiles..");
                        getProviderFriendsListLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mUids == null) {
                        Logger.w(AuthV4.TAG, " Get Profile mUids : NULL");
                    } else {
                        final HashMap<String, Long> resultUIDtoPID = new HashMap<String, Long>();
                        final CountDownLatch playerGetIdpUidLatch = new CountDownLatch(mUids.length);

                        // A one-shot latch on the response class makes each chunk request finish
                        // before the next one is sent; a new latch is created after each wait.
                        AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);

                        int i = 0;
                        for(i = 0; i < mUids.length; i++) {
                            final int currentI = i;
                            Logger.w(AuthV4.TAG, " RUN Intenal playerGetIdpUid " + currentI);
                            AuthV4Network.getInstance().playerGetIdpUid(providerType, mUids[currentI], new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                    Logger.w(AuthV4.TAG, " playerGetIdpUid Done will countdown latch");

                                    AuthV4Network.ResponseProviderFriendsList responseProviderFriendsList = new AuthV4Network.ResponseProviderFriendsList(httpClientResponse);
                                    // A chunk whose response carries no map adds nothing, so
                                    // failed lookups only shrink the result instead of failing the
                                    // whole call.
                                    if (responseProviderFriendsList.mapIdpFromProviderUid != null) {
                                        resultUIDtoPID.putAll(responseProviderFriendsList.mapIdpFromProviderUid);
                                    }

                                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, responseProviderFriendsList.result.toString());
                                    playerGetIdpUidLatch.countDown();

                                    AuthV4Network.ResponseProviderFriendsList.loopLatch.countDown();
                                }
                            });
                            try {
                                AuthV4Network.ResponseProviderFriendsList.loopLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(i < mUids.length) {
                                AuthV4Network.ResponseProviderFriendsList.loopLatch = new CountDownLatch(1);
                            }
                        }
                        try {
                            Logger.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ");
                            // Each chunk's callback counts this latch down before it releases the
                            // per-chunk latch, so after the loop this wait returns at once unless
                            // an earlier wait was interrupted.
                            playerGetIdpUidLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reported as success with whatever mappings were merged, even when some
                        // chunk requests failed.
                        listener.onGetProviderFriendsList(new ResultAPI(), providerType, resultUIDtoPID);
                    }
                }
            }).start();

        } else {
            Logger.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.");
            ResultAPI resultGetFriend = new ResultAPI(-2, "[getProviderFriendsList] try Other provider : Fail.");
            // The listener receives -2 with a null map for unsupported providers.
            listener.onGetProviderFriendsList(resultGetFriend, providerType, null);
        }
    }

    /**
     * Final step of setup. On success it stores isAutoSignIn, initializes promotion and push, and
     * restores the saved cookies. The result is always posted to internalAuthV4SetupListener,
     * which updates the setup flags and posts once more to the caller's listener.
     */
    private void onSetupFinish(final ResultAPI result,
                               final boolean isAutoSignIn,
                               final String did,
                               final ArrayList<AuthV4.ProviderType> providerTypeList) {
        Logger.i(AuthV4.TAG, "onSetupFinish - "
                + "\nisAutoSignIn: " + isAutoSignIn
                + "\ndid: " + did
                + "\nproviderList: " + (providerTypeList != null ? providerTypeList.toString() : null));

        if (result.isSuccess()) {
            this.isAutoSignIn = isAutoSignIn;
            PromotionImpl promotionImpl = PromotionImpl.getInstance();
            promotionImpl.initialize();

            PushImpl pushImpl = PushImpl.getInstance();
            pushImpl.initialize(null);
            HiveGraph.restoreCookie();
        }
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                if (internalAuthV4SetupListener != null) {
                    internalAuthV4SetupListener.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList);
                }
            }
        });
    }

    /**
     * Common end of every sign-in path. On failure the result is posted as is, except -9, which
     * signs out first and then reports the original result. On success it records the consent send
     * through provision/set, fetches a HIVE session when one is needed and refreshes the player's
     * profile. After the profile step it marks engagement, push and promotion as logged in, then
     * posts the result to the listener. The success path relies on currentPlayer having been set
     * by the caller.
     */
    private void onSignInFinish(final ResultAPI result,
                                final AuthV4.PlayerInfo playerInfo,
                                final String fApiName,
                                final AuthV4.AuthV4SignInListener listener) {
        Logger.i(AuthV4.TAG, "onSignInFinish - "
                + "\nresult: " + result
                + "\nplayerId: " + (playerInfo != null ? String.valueOf(playerInfo.playerId) : "null"));

        if (result.isSuccess()) {
            isAutoSignIn = true;
            AuthV4Network.getInstance().provisionSet(true, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        final AuthV4Network.ResponseProvisionSet responseProvisionSet = new AuthV4Network.ResponseProvisionSet(httpClientResponse);
                        if (responseProvisionSet.isSuccess()) {
                            String savedSentPlayerList = Property.getInstance().getValue("authv4.agreement_sent_player_list");
                            JSONObject sentPlayerList;
                            try {
                                if (TextUtils.isEmpty(savedSentPlayerList)) {
                                    sentPlayerList = new JSONObject();
                                } else {
                                    sentPlayerList = new JSONObject(savedSentPlayerList);
                                }
                                // The player id becomes a key with an empty value, so existing
                                // {"100":""} plus player 200 gives {"100":"","200":""}. An
                                // unreadable stored value is replaced by an empty object.
                                sentPlayerList.put(String.valueOf(playerInfo.playerId), "");
                            } catch (Exception e) {
                                sentPlayerList = new JSONObject();
                            }
                            Property.getInstance().setValue("authv4.agreement_is_sent", "true");
                            Property.getInstance().setValue("authv4.agreement_sent_player_list", sentPlayerList.toString());
                            Property.getInstance().writeProperties();
                        }
                    }
                }
            });

            // Fetches a HIVE session only when the player has a HIVE provider entry and none is
            // stored yet; the fetch does not hold up the listener callback.
            AuthV4.ProviderInfo providerInfo = currentPlayer.providerInfoData.get(AuthV4.ProviderType.HIVE);
            String hiveSession = Property.getInstance().getValue("authv4.hive_session");
            if (providerInfo != null && TextUtils.isEmpty(hiveSession)) {
                MembershipNetwork.getInstance().getSession(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                        final MembershipNetwork.ResponseGetSession responseGetSession = new MembershipNetwork.ResponseGetSession(httpClientResponse);
                        if (responseGetSession.isSuccess() && !TextUtils.isEmpty(responseGetSession.hiveSession)) {
                            Property.getInstance().setValue("authv4.hive_session", responseGetSession.hiveSession);
                            Property.getInstance().setValue("authv4.hive_member_session", responseGetSession.member);
                            Property.getInstance().writeProperties();
                        }
                    }
                });
            }

            ArrayList<Long> playerIdList = new ArrayList<>();
            playerIdList.add(playerInfo.playerId);
            // The listener is called from inside the profile callback, so the stored player
            // already carries the refreshed name and image when the caller hears of the sign-in; a
            // failed profile lookup still lets the sign-in callback through.
            getProfile(playerIdList, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI getProfileResult, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                    if (getProfileResult.isSuccess() && profileInfoList != null && !profileInfoList.isEmpty()) {
                        AuthV4.ProfileInfo profileInfo = profileInfoList.get(0);
                        if (profileInfo != null && currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                    }
                    UserEngagementImpl userEngagementImpl = UserEngagementImpl.getInstance();
                    userEngagementImpl.setLoggedIn(true);

                    PushImpl pushImpl = PushImpl.getInstance();
                    pushImpl.registerToken();

                    PromotionImpl promotionImpl = PromotionImpl.getInstance();
                    promotionImpl.setLoggedIn(true);

                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4SignIn(result, playerInfo);
                        }
                    });
                }
            });
        } else if (result.errorCode == -9) {
            // For -9 the local session is cleared through signOut before the caller hears of the
            // failure; the sign-out result itself is not passed on.
            signOut(new AuthV4.AuthV4SignOutListener() {
                @Override
                public void onAuthV4SignOut(ResultAPI signOutResult) {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        } else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4SignIn(result, playerInfo);
                }
            });
        }
    }

    /**
     * Only a successful sign-out marks engagement and promotion as logged out; rejected calls just
     * post their result.
     */
    private void onSignOutFinish(final ResultAPI result,
                                 final String fApiName,
                                 final AuthV4.AuthV4SignOutListener listener) {
        Logger.i(AuthV4.TAG, "onSignOutFinish - "
                + "\nresult: " + result);

        if (result.isSuccess()) {
            isAutoSignIn = false;
            UserEngagementImpl userEngagementImpl = UserEngagementImpl.getInstance();
            userEngagementImpl.setLoggedIn(false);
            PromotionImpl promotionImpl = PromotionImpl.getInstance();
            promotionImpl.setLoggedIn(false);
        }

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4SignOut(result);
            }
        });
    }

    /**
     * After a successful connect, the player's profile is refreshed and persisted before the
     * listener is called; failures are posted directly. conflictPlayer is passed through unchanged
     * and may be null.
     */
    private void onConnectFinish(final ResultAPI result,
                                 final AuthV4.PlayerInfo conflictPlayer,
                                 final String fApiName,
                                 final AuthV4.AuthV4ConnectListener listener) {
        Logger.i(AuthV4.TAG, "onConnectFinish - "
                + "\nresult: " + result
                + "\nconflictPlayerId: " + (conflictPlayer != null ? String.valueOf(conflictPlayer.playerId) : "null"));

        if (result.isSuccess()) {

            ArrayList<Long> playerIdList = new ArrayList<>();
            playerIdList.add(currentPlayer.playerId);
            getProfile(playerIdList, new AuthV4.AuthV4GetProfileListener() {
                @Override
                public void onAuthV4GetProfile(ResultAPI getProfileResult, ArrayList<AuthV4.ProfileInfo> profileInfoList) {
                    if (getProfileResult.isSuccess() && profileInfoList != null && !profileInfoList.isEmpty()) {
                        AuthV4.ProfileInfo profileInfo = profileInfoList.get(0);
                        if (profileInfo != null && currentPlayer.playerId == profileInfo.playerId) {
                            currentPlayer.playerName = profileInfo.playerName;
                            currentPlayer.playerImageUrl = profileInfo.playerImageUrl;

                            String playerInfoJson = currentPlayer.serialize();
                            Property.getInstance().setValue("authv4.player_info_json", playerInfoJson);
                            Property.getInstance().writeProperties();
                        }
                    }
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                            listener.onAuthV4Connect(result, conflictPlayer);
                        }
                    });
                }
            });
        } else {
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                    listener.onAuthV4Connect(result, conflictPlayer);
                }
            });
        }
    }

    private void onDisconnectFinish(final ResultAPI result,
                                    final String fApiName,
                                    final AuthV4.AuthV4DisconnectListener listener) {
        Logger.i(AuthV4.TAG, "onDisconnectFinish - "
                + "\nresult: " + result);

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onAuthV4Disconnect(result);
            }
        });
    }

    private void onCheckProviderFinish(final ResultAPI result,
                                       final AuthV4.ProviderInfo providerInfo,
                                       final String fApiName,
                                       final AuthV4.AuthV4CheckProviderListener listener) {
        Logger.i(AuthV4.TAG, "onConnectFinish - "
                + "\nresult: " + result
                + "\nproviderInfo: " + providerInfo);

        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.apiCallbackLog(AuthV4.TAG, fApiName, result.toString());
                listener.onDeviceProviderInfo(result, providerInfo);
            }
        });
    }

    /**
     * Exposes the current account in one shape for either login API. When the legacy Auth is
     * initialized, fields come from its v1 account with vidType "v1". Otherwise, once AuthV4 is
     * set up, they come from the signed-in player with vidType "v4": vid is the player id as text,
     * with 0 mapping to null, so 12345 becomes "12345". uid and uidSession come from the HIVE
     * provider entry. When neither API is active, every field is null.
     */
    public static AccountV4 getAccountV4() {
        AccountV4 accountV4 = new AccountV4();
        if (AuthImpl.getInstance().getIsInitialize()) {
            accountV4.vidType = "v1";
            Auth.Account account = AuthImpl.getInstance().getAccountV1();
            if (account != null) {
                accountV4.vid = account.vid;
                accountV4.accessToken = account.accessToken;
                accountV4.uid = account.uid;
                accountV4.did = account.did;
                accountV4.uidSession = com.galvivo.base.Property.getInstance().getValue("social.session_token");
            } else {
                accountV4.vid = null;
                accountV4.accessToken = null;
                accountV4.uid = null;
                accountV4.did = null;
                accountV4.uidSession = null;
            }
        } else if (AuthV4Impl.getInstance().isSetup()) {
            accountV4.vidType = "v4";
            AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
            if (playerInfo != null) {
                accountV4.vid = playerInfo.playerId == 0 ? null : String.valueOf(playerInfo.playerId);
                accountV4.accessToken = playerInfo.playerToken;
                accountV4.did = playerInfo.did;

                if (playerInfo.providerInfoData != null) {
                    AuthV4.ProviderInfo providerInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE);
                    if (providerInfo != null) {
                        accountV4.uid = providerInfo.providerUserId;
                        accountV4.uidSession = com.galvivo.base.Property.getInstance().getValue("authv4.hive_session");
                    }
                }

                // An empty provider user id is treated as no HIVE account, so uid and the session
                // are both cleared rather than returning a session with no user.
                if (TextUtils.isEmpty(accountV4.uid)) {
                    accountV4.uid = null;
                    accountV4.uidSession = null;
                }
            } else {
                accountV4.vid = null;
                accountV4.accessToken = null;
                accountV4.uid = null;
                accountV4.did = null;
                accountV4.uidSession = null;
            }
        } else {
            accountV4.vidType = null;
            accountV4.vid = null;
            accountV4.accessToken = null;
            accountV4.uid = null;
            accountV4.did = null;
            accountV4.uidSession = null;
        }

        return accountV4;
    }


}
