/*
 * Runs the legacy Auth flow as one shared instance: initialization, guest and account login,
 * settling a conflict between a guest identity and an account identity, logout, reset, and dialogs
 * for terms, adult confirmation and maintenance notices. initialize starts a chain of callbacks:
 * the permission check, then requestGetAgreement, processAgreement, onAgreementUIFinish,
 * pgsLoginProc and processLoginType, and finally onInitializeFinish, which fires the wrapped
 * listener that sets isInitialized. Session data lives in Property under "auth." keys: guest and
 * account vids, session keys and agreement state. Property is loaded on demand before reads and is
 * written explicitly when it does not autosave. The fields loginType, currentAccount,
 * recentSelectAccountUrl, isInitialized and isLoginInProgress are shared across the entry points,
 * and most results reach callers through Runnables posted to the main looper.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.UserEngagement;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;
import com.galvivo.impl.auth.AdultConfirmDialog;
import com.galvivo.impl.auth.AuthVerifier;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.MaintenanceDialog;
import com.galvivo.impl.auth.Provision;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.galvivo.impl.iapv4.IAPV4LogSender;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.SocialDialog;
import com.galvivo.installreferrer.ReferrerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인, 로그아웃 등 Auth 관련 API 를 수행하기 위한 구현 클래스
 */
public class AuthImpl {

    /**
     * Created eagerly when the class loads. With the private constructor, getInstance is the only
     * way to reach it, so all callers share the fields that follow.
     */
    private static final AuthImpl authImpl = new AuthImpl();

    /**
     * Wrapper that initialize builds around the caller's listener. onInitializeFinish fires it at
     * the end of the init chain. It is assigned before the first chain step runs, and a later
     * initialize call replaces it.
     */
    private Auth.AuthInitializeListener internalAuthInitializeListener = null;

    /**
     * Current login state. onInitializeFinish sets it from the init result. Login paths then move
     * it to AUTO after a granted session, to SELECT on an account conflict, or to ACCOUNT after an
     * invalid session or a logout. reset sets it back to null. requestUpdate proceeds only while
     * it is SELECT.
     */
    private Auth.LoginType loginType = null;

    /**
     * Set to true only inside the wrapped init listener, and only when the result reports success.
     * reset clears it. login, showLoginSelection, bindLogin, logout, showTerms and
     * showAdultConfirm answer -7 while it is false.
     */
    private boolean isInitialized = false;

    /**
     * Guard against overlapping logins. login and showLoginSelection set it. Each branch that ends
     * a login clears it before calling onLoginFinish. logout and getAccountV1 refuse while it is
     * set.
     */
    private boolean isLoginInProgress = false;

    /**
     * Account from the last granted or blocked login. Guest accounts carry a null uid and account
     * logins carry the social uid. logout uses that uid to decide whether the social logout dialog
     * is needed.
     */
    private Auth.Account currentAccount = null;

    /**
     * Select page URL saved when an account login comes back with no account session key.
     * showLoginSelection and bindLogin refuse while it is empty, and only reset clears it.
     */
    private String recentSelectAccountUrl = null;

    private AuthImpl(){

    }

    public static AuthImpl getInstance(){
        return authImpl;
    }

    /**
     * Public entry of the init chain. It refuses with -2 when AuthV4 is already set up and with -1
     * when the configuration XML fails to parse. Otherwise it logs versions, starts analytics,
     * applies the storage permission option and fills in a missing app id. It then wraps the
     * listener, sends a pending referrer and begins the permission check or requestGetAgreement.
     * Every outcome reaches the listener through the main looper. Success arrives only after the
     * whole chain has finished, including any agreement dialog.
     */
    public void initialize(Auth.AuthInitializeListener initializeListener, UserEngagement.EngagementListener engagementListener){
        if(AuthV4Impl.getInstance().isSetup()){
            // Posting keeps the listener on the main thread even for this immediate refusal. Code
            // -2 marks the AuthV4 conflict, and nothing else in this method runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    String errorMessage = "AuthV4 is already setup. Please use AuthV4 class.";
                    Log.e("HIVE", errorMessage);
                    if(initializeListener != null){
                        initializeListener.onAuthInitialize(new ResultAPI(-2, errorMessage), null);
                    }
                }
            });

            return;
        }

        // The name returned by Logger.getCallMethodName(2) is closed over by the wrapped listener
        // below. It is passed to Logger.apiCallbackLog when the init result is delivered.
        final String fApiName = Logger.getCallMethodName(2);

        // The version banner is built once and printed twice. It goes to Log.i unconditionally,
        // and to Logger only after the configuration has parsed.
        StringBuffer sbVersion = new StringBuffer();
        sbVersion.append("\n=== SDK Version ===\n");
        sbVersion.append("HIVE SDK=");
        sbVersion.append(com.galvivo.Configuration.getHiveSDKVersion());
        String refSDKVersion = com.galvivo.Configuration.getReferenceSDKVersion();
        // The reference version is added on its own line only when non-empty. For an empty string
        // the banner holds just the SDK version.
        if(refSDKVersion.length() > 0) {
            sbVersion.append("\n");
            sbVersion.append(refSDKVersion);
        }
        sbVersion.append("\n=== SDK Version ===\n\n\n");

        Log.i("HIVE", sbVersion.toString());

        //engagement listener Update
        UserEngagementImpl.getInstance().setEngagementListener(engagementListener);

        //Configuration 파싱하기
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // The configuration XML is parsed before the permission, app id and context lookups below.
        // The engagement listener set just above is already stored even if this parse fails.
        Boolean isSuccess = configurationImpl.parseXmlConfigurationFile();
        // On failure the listener receives -1 on the main thread and isInitialized stays false.
        // Later login, logout and dialog calls therefore answer -7.
        if (isSuccess == false) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    String errorMessage = "parse error - check configuration xml file";
                    Log.e("HIVE", errorMessage);
                    if (initializeListener != null) {
                        initializeListener.onAuthInitialize(new ResultAPI(-1, errorMessage), null);
                    }
                }
            });
            return;
        }
        else {
            //SDK 정상버전 정보 print
            Logger.log(sbVersion.toString());
            //adid 정보 로그
            String advId = Android.getAdvertisingId();
            // The advertising id goes only to Logger. When Android.getAdvertisingId returns null,
            // a fixed explanatory line is logged in its place.
            StringBuffer ifa = new StringBuffer();
            ifa.append("\n=== Advertising ID in initialize ===\n");
            if( advId != null) {
                ifa.append(advId);
            }
            else {
                ifa.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()");
            }
            ifa.append("\n=== Advertising ID ===\n\n");
            Logger.log(ifa.toString());
        }



        // Analytics starts only after a successful parse, because both early returns come before
        // this line.
        AnalyticsImpl.getInstance().initialize();

        // The permissions map may have no SDWRITE entry. The null check avoids unboxing null, and
        // storage permission requests are enabled only for an explicit true.
        Boolean isSDWrite = (Boolean) com.galvivo.Configuration.getPermissions().get(com.galvivo.Configuration.HIVEPermissionType.SDWRITE);
        if (isSDWrite != null && isSDWrite) {
            CheckPermission.getInstance().setEnableRequestStoragePermission();
        }

        // With no app id configured, the package name is stored as the app id. Later reads of
        // getAppId, such as the select-account post data, then get that value.
        if(TextUtils.isEmpty(com.galvivo.Configuration.getAppId())){
            com.galvivo.Configuration.setAppId(Android.getPackageName(com.galvivo.Configuration.getContext()));
        }

        // Wrapper handed to onInitializeFinish. It sets isInitialized only when the result reports
        // success, on whatever thread calls it, then posts the callback log and the caller's
        // listener to the main looper. A null caller listener still lets initialization complete.
        internalAuthInitializeListener = new Auth.AuthInitializeListener() {

            public void onAuthInitialize(final ResultAPI result, final Auth.AuthInitResult authInitResult) {
                if(result.isSuccess()){
                    isInitialized = true;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());

                        if(initializeListener != null){
                            initializeListener.onAuthInitialize(result, authInitResult);
                        }
                    }
                });
            }
        };

        String msg = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "Auth.initialize()",  initializeListener);
        Logger.i(Auth.TAG, msg);

        // Property is loaded on demand before it is read, a pattern repeated throughout this
        // class. The isLoaded check skips reloading when it is already in memory.
        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }

        // The referrer is handed to ReferrerService only when "auth.is_sent_referrer" is not
        // "true" and a referrer value is stored. This method does not set that flag itself.
        if(!TextUtils.equals("true", Property.getInstance().getValue("auth.is_sent_referrer"))) {
            String referrer = Property.getInstance().getValue("auth.referrer");
            if (!TextUtils.isEmpty(referrer)) {
                ReferrerService.SendToReferrer(com.galvivo.Configuration.getContext());
            }
        }

        // Runtime permissions exist from API 23 (M). Below that, or once CheckPermission reports a
        // completed check, the chain goes straight to requestGetAgreement.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckPermission.getInstance().isChecked(com.galvivo.Configuration.getContext())) {
            Logger.i(Auth.TAG, "[initialize 1. Android 6.0 permission check]");

            // Invoked by CheckPermission. It records the check so that isChecked can pass on a
            // later initialize, then resumes the chain with requestGetAgreement.
            CheckPermission.OnAuthCheckPermissionListener auChkPermListener = new CheckPermission.OnAuthCheckPermissionListener() {
                @Override
                public void onAuthCheckPermissionListener() {
                    Logger.d(Auth.TAG, "[Auth] onAuthCheckPermissionListener");
                    CheckPermission.getInstance().checked(com.galvivo.Configuration.getContext());

                    requestGetAgreement();
                }
            };

            CheckPermission auChkPerm = CheckPermission.getInstance();
            auChkPerm.setListener(auChkPermListener);
            // If nothing is denied the chain continues without prompting. checked() is called only
            // in the listener above, not on this path.
            if(auChkPerm.getDeniedPermissionList(com.galvivo.Configuration.getContext()).length > 0) {
                auChkPerm.requestPermission(com.galvivo.Configuration.getContext());
            } else {
                requestGetAgreement();
            }
        } else {
            Logger.i(Auth.TAG, "[initialize 1. Android 6.0 permission check ...PASS]");

            requestGetAgreement();
        }
    }

    /**
     * Step 2 fetches the agreement info. A failed request is only logged, not returned early. Its
     * content is still parsed and passed to processAgreement, whose errno check then picks the
     * branch.
     */
    private void requestGetAgreement() {
        Logger.i(Auth.TAG, "[initialize 2. RequestGetAgreement]");

        Provision.getInstance().getAgreement(new HttpClient.HttpRequestListener() {
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if(!resultApi.isSuccess()){
                    Logger.w(Auth.TAG, "[RequestGetAgreement] request failed : " + resultApi.toString());
                }

                Provision.ResponseGetAgreement responseGetAgreement = new Provision.ResponseGetAgreement(httpClientResponse.content);
                Logger.i(Auth.TAG, "[Response GetAgreement]" + responseGetAgreement.toString());

                // A non-empty review URL is saved under "auth.agreement_review_url", where
                // showTerms reads it back. writeProperties runs only when autosave is off, the
                // same save rule used after every group of setValue calls in this class.
                if(!TextUtils.isEmpty(responseGetAgreement.agreement_review_url)) {
                    if(!Property.getInstance().isLoaded()) {
                        Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
                    }

                    Property.getInstance().setValue("auth.agreement_review_url", responseGetAgreement.agreement_review_url);
                    if(!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                    }
                }

                processAgreement(responseGetAgreement);
            }
        });
    }

    /**
     * Step 3 refreshes the local terms match, then branches on the server errno. With errno 0 it
     * stores country and timezone, and shows UserAgreeDialog when either agreement flag is set.
     * Otherwise it compares the stored accepted version with the bundled terms version and shows
     * the dialog only when the bundled one is newer.
     */
    private void processAgreement(final Provision.ResponseGetAgreement responseGetAgreementData) {
        Logger.i(Auth.TAG, "[initialize 3. processAgreement]");

        // Runs first so that "auth.agreement_local_ver", read in the error branch below, reflects
        // the current mcc or country match.
        setAgreementLocalData();

        if(responseGetAgreementData.errno == 0) {
            // A blank server country leaves the configured one untouched. The timezone is set from
            // the response unconditionally.
            if(!TextUtils.isEmpty(responseGetAgreementData.hive_country)) {
                ConfigurationImpl.getInstance().setHiveCountry(responseGetAgreementData.hive_country);
            }
            ConfigurationImpl.getInstance().setHiveTimeZone(responseGetAgreementData.timezone);

            // Either flag being non-zero opens the dialog. For example, agreement_show 0 with
            // agreement_ex_show 1 still shows it. Only 0 and 0 continue straight to
            // onAgreementUIFinish.
            if(responseGetAgreementData.agreement_show == 0 && responseGetAgreementData.agreement_ex_show == 0) {
                onAgreementUIFinish();
            } else {
                // The dialog activity is started from Configuration's context on the main thread.
                // Nothing in this method continues the chain afterwards, so it resumes only when
                // the public onAgreementUIFinish is called from outside.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(com.galvivo.Configuration.getContext(), UserAgreeDialog.class);
                        intent.putExtra("agreement_version", responseGetAgreementData.agreement_version);
                        intent.putExtra("url", responseGetAgreementData.agreement_url);
                        intent.putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url);
                        com.galvivo.Configuration.getContext().startActivity(intent);
                    }
                });
            }
        } else {
            // Error branch: with no usable server data, the last accepted version stored in
            // Property is compared with the version of the bundled terms file.
            if(!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
            }

            // A missing or non-numeric stored version counts as 0; the parse failure is only
            // printed.
            int storedVersion = 0;
            String agreement_version = Property.getInstance().getValue("auth.agreement_version");
            if(!TextUtils.isEmpty(agreement_version)) {
                try {
                    storedVersion = Integer.valueOf(agreement_version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A missing "auth.agreement_local_ver" makes Integer.valueOf throw
            // NumberFormatException, which is caught below and leaves the version at 0.
            int localVersion = 0;
            try {
                localVersion = Integer.valueOf(Property.getInstance().getValue("auth.agreement_local_ver"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.d(Auth.TAG, "storedVersion : " + storedVersion);
            Logger.d(Auth.TAG, "localVersion : " + localVersion);
            // Example: stored 3 and local 5 opens the dialog with version 5 and an empty url.
            // Stored 5 and local 5, or no matched local file (local 0), goes straight to
            // onAgreementUIFinish.
            if(storedVersion < localVersion) {
                final int finalLocalVersion = localVersion;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(com.galvivo.Configuration.getContext(), UserAgreeDialog.class);
                        intent.putExtra("agreement_version", finalLocalVersion);
                        intent.putExtra("url", "");
                        com.galvivo.Configuration.getContext().startActivity(intent);
                    }
                });
            } else {
                onAgreementUIFinish();
            }
        }
    }

    /**
     * Step 4. processAgreement does not call it after opening the agreement dialog, so the chain
     * resumes only when this public method is invoked. It waits for AuthVerifier. If consent is
     * pending ("agree") it sends that to the server before continuing to pgsLoginProc; otherwise
     * it continues at once.
     */
    public void onAgreementUIFinish() {
        Logger.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]");

        AuthVerifier.getInstance().verifier(new AuthVerifier.OnAuthVerifiedListener() {
            @Override
            public void onAuthVerifiedListener() {

                if(!Property.getInstance().isLoaded()) {
                    Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
                }

                // State "agree" means consent still has to be sent. After errno 0 it becomes
                // "completed", so later passes skip the request. Any other errno leaves it at
                // "agree", and the next pass sends it again.
                String agreementPrivacyState = Property.getInstance().getValue("auth.agreement_privacy_state");

                if(TextUtils.equals("agree", agreementPrivacyState)) {
                    Provision.getInstance().agreement(new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                            // As in requestGetAgreement, a failed request is only logged. The
                            // response is still parsed, and pgsLoginProc runs whatever the errno.
                            if(!resultApi.isSuccess()){
                                Logger.w(Auth.TAG, "[Agreement] request failed : " + resultApi.toString());
                            }

                            Provision.ResponseAgreement responseAgreement = new Provision.ResponseAgreement(httpClientResponse.content);
                            Logger.i(Auth.TAG, "[Response Agreement]" + responseAgreement.toString());

                            if(responseAgreement.errno == 0) {
                                Property.getInstance().setValue("auth.agreement_privacy_state", "completed");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                }
                            }

                            pgsLoginProc();
                        }
                    });
                } else {
                    pgsLoginProc();
                }
            }
        });
    }

    /**
     * Step 5 passes isPGSLogin false and null player data, so processLoginType never takes its
     * isPGSLogin branch from here.
     */
    private void pgsLoginProc() {
        Logger.i(Auth.TAG, "[initialize 5. pgsLoginProc]");

        processLoginType(false, null, null);
    }

    /**
     * Step 6 decides the initial login type from stored data and hands an AuthInitResult to
     * onInitializeFinish. Only the GUEST case makes a network call.
     */
    private void processLoginType(boolean isPGSLogin, String playerId, String playerName) {
        Logger.i(Auth.TAG, "[initialize 6. processLoginType]");

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }

        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing value
        // defaults to "false".
        final boolean localIsAuthorized = Boolean.parseBoolean(Property.getInstance().getValue("auth.isAuthorized", "false"));
        final String did = Property.getInstance().getValue("auth.did");
        Auth.LoginType loginType = Auth.LoginType.GUEST;
        String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");
        // The account key wins over the guest key. For example, account "" and guest "g1" yields
        // "g1", and both empty yields null, which TextUtils.isEmpty treats as empty.
        String sessionkey = TextUtils.isEmpty(accountSessionkey) ? TextUtils.isEmpty(guestSessionkey) ? null : guestSessionkey :  accountSessionkey;
        // Any stored session key means AUTO. Otherwise isPGSLogin is tried, then the local
        // authorized flag, and GUEST remains when none applies.
        if(!TextUtils.isEmpty(sessionkey)) {
            loginType = Auth.LoginType.AUTO;
        } else if(isPGSLogin) {
            loginType = Auth.LoginType.AUTO;
        } else if(localIsAuthorized) {
            loginType = Auth.LoginType.ACCOUNT;
        }

        if(loginType == Auth.LoginType.GUEST) {
            Logger.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin");

            // Only the GUEST case asks the server. preLogin's response is parsed without checking
            // resultApi. Any errno other than 0 keeps GUEST along with the local authorized flag.
            LoginCenter.getInstance().preLogin(new HttpClient.HttpRequestListener() {
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    boolean isAuthorized = localIsAuthorized;
                    Auth.LoginType loginType = Auth.LoginType.GUEST;

                    LoginCenter.ResponsePreLogin responsePreLogin = new LoginCenter.ResponsePreLogin(httpClientResponse.content);
                    if (responsePreLogin.errno == 0) {
                        // All three of vid, platform and uid must be non-empty to upgrade to
                        // ACCOUNT. The authorized flag is then saved, so the next initialize picks
                        // ACCOUNT from local data without calling preLogin.
                        if( TextUtils.isEmpty(responsePreLogin.vid) == false &&
                                TextUtils.isEmpty(responsePreLogin.platform) == false &&
                                TextUtils.isEmpty(responsePreLogin.uid) == false) {
                            Property.getInstance().setValue("auth.isAuthorized", String.valueOf(true));
                            if (!Property.getInstance().isAutosave()) {
                                Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                            }

                            isAuthorized = true;
                            loginType = Auth.LoginType.ACCOUNT;
                        }
                    }

                    // The local loginType in this callback shadows the field. The field changes
                    // only when onInitializeFinish copies authInitResult.loginType.
                    Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(isAuthorized, loginType, did, isPGSLogin, playerName, playerId);
                    onInitializeFinish(authInitResult);
                }
            });
        } else {
            // AUTO and ACCOUNT are decided from local data alone and finish without a server call.
            Auth.AuthInitResult authInitResult = new Auth.AuthInitResult(localIsAuthorized, loginType, did, isPGSLogin, playerName, playerId);
            onInitializeFinish(authInitResult);
        }
    }

    /**
     * mcc 또는 국가 정보에 맞는 로컬 약관 파일을 찾아 그 버전과 파일명을 Property 에 저장하는 함수
     */
    protected void setAgreementLocalData() {
        Logger.i(Auth.TAG, "[setAgreementLocalData]");

        Context context = com.galvivo.Configuration.getContext();
        String strMcc = Android.getMobileCountryCode(context);

        // mcc stays 0 when the code is empty or not numeric. A 0 then matches only a meta entry
        // that lists 0 in its "mcc" array.
        int mcc = 0;
        try {
            if(!TextUtils.isEmpty(strMcc)) {
                mcc = Integer.parseInt(strMcc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String language = ConfigurationImpl.getInstance().getHiveLanguage();
        if(TextUtils.isEmpty(language)) {
        }

        // A null country becomes "", so the toUpperCase call in the country loop cannot throw. An
        // empty string matches only an empty entry in a "country" array.
        String country = Android.getCountry();
        if(TextUtils.isEmpty(country)) {
            country = "";
        }

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }

        StringBuilder builder = new StringBuilder();
        // The meta resource name ends with the company name lowercased under Locale.US, so the
        // name does not change with the device locale.
        String metaFilePath = "hive_terms_meta_" + ConfigurationImpl.getInstance().getCompany().toLowerCase(Locale.US);
        try {
            // If openRawResource returns null, the InputStreamReader constructor throws
            // NullPointerException. That lands in the last catch, which resets the local data.
            // Lines are joined with no separator before JSON parsing.
            InputStream page = Resource.openRawResource(com.galvivo.Configuration.getContext(), metaFilePath);
            BufferedReader r = new BufferedReader(new InputStreamReader(page));
            for (String s = r.readLine(); s!= null; s = r.readLine()) {
                builder.append(s);
            }
            r.close();

            try {
                // When no entry matches at all, nothing is written here, and the values from an
                // earlier run stay in Property.
                JSONArray metaData = new JSONArray(builder.toString());
                // Entries are scanned in array order, and within an entry the mcc list is tried
                // before the country list. The first entry whose file resource opens wins and
                // returns. A match whose file is missing resets the local data to 0 and "", but
                // the scan goes on, so a later match can still set it.
                for(int i=0; i<metaData.length(); i++) {
                    JSONObject metaData_element = metaData.getJSONObject(i);
                    JSONArray metaData_element_mccArray = metaData_element.getJSONArray("mcc");
                    for(int x = 0; x < metaData_element_mccArray.length(); x++) {
                        if(mcc == metaData_element_mccArray.getInt(x)) {
                            int version = metaData_element.getInt("version");
                            String fileName = metaData_element.getString("file");
                            try {
                                // The resource name drops the last five characters of the file
                                // name; for example "terms.html" becomes "terms".
                                InputStream openRawResource = Resource.openRawResource(com.galvivo.Configuration.getContext(), fileName.substring(0, fileName.length() - 5)); // .html: 5 char length
                                if(openRawResource != null) {
                                    // Version and file name are stored together, so
                                    // processAgreement compares against the version of a file that
                                    // actually opened.
                                    Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                    Property.getInstance().setValue("auth.agreement_local_file", fileName);
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                    }

                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                                    return;
                                } else {
                                    // A null stream is handled like a missing file by throwing
                                    // into the catch directly below.
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());

                                System.out.println("[setAgreementLocalData] setAgreementLocalData nothing");
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                }
                            }
                        }
                    }

                    // getJSONArray throws JSONException when an entry has no "country" key. That
                    // ends the whole scan through the JSONException catch, even if later entries
                    // would match.
                    JSONArray metaData_element_countryArray = metaData_element.getJSONArray("country");
                    for(int y = 0; y < metaData_element_countryArray.length(); y++) {
                        if(TextUtils.equals(country.toUpperCase(Locale.US), metaData_element_countryArray.getString(y).toUpperCase(Locale.US))) {
                            int version = metaData_element.getInt("version");
                            String fileName = metaData_element.getString("file");
                            try {
                                InputStream openRawResource = Resource.openRawResource(com.galvivo.Configuration.getContext(), fileName.substring(0, fileName.length() - 5)); // .html: 5 char length
                                if(openRawResource != null) {
                                    Property.getInstance().setValue("auth.agreement_local_ver", String.valueOf(version));
                                    Property.getInstance().setValue("auth.agreement_local_file", fileName);
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                    }

                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData version : " + version);
                                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData fileName : " + fileName);

                                    return;
                                } else {
                                    throw new Exception("FileNotFoundException : " + fileName);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing : " + e.toString());

                                System.out.println("[setAgreementLocalData] setAgreementLocalData nothing");
                                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                                Property.getInstance().setValue("auth.agreement_local_file", "");
                                if (!Property.getInstance().isAutosave()) {
                                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                }
                            }
                        }
                    }

                    // nothing match
                    Logger.d(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData nothing");
                }
            } catch (JSONException e) {
                // Bad JSON, or an entry missing "mcc", "country", "version" or "file", ends here
                // and resets the local version to 0. processAgreement's error branch then cannot
                // show the local terms dialog, since no stored version is below 0.
                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData JSONException : " + e.toString());

                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                }
            } catch (Exception e) {
                Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData Exception : " + e.toString());

                Property.getInstance().setValue("auth.agreement_local_ver", "0");
                Property.getInstance().setValue("auth.agreement_local_file", "");
                if (!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                }
            }
        } catch (IOException e) {
            // Read failures on the meta resource reset the local data the same way.
            Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData IOException : " + e.toString());

            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(Auth.TAG, "[setAgreementLocalData] setAgreementLocalData unknown Exception : " + e.toString());

            Property.getInstance().setValue("auth.agreement_local_ver", "0");
            Property.getInstance().setValue("auth.agreement_local_file", "");
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
            }
        }
    }

    /**
     * Returns the field, which is null until onInitializeFinish runs and again after reset.
     */
    public Auth.LoginType getLoginType() {
        return  loginType;
    }

    /**
     * Public login. It validates the call, marks a login in progress, then routes to the guest or
     * account flow from the requested type and the stored guest vid and session keys. All results,
     * including refusals, go through onLoginFinish except a null listener.
     */
    public void login(Auth.LoginType loginType, final Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        // A null listener returns with no callback. The refusals below report -7, -3 or -1 through
        // onLoginFinish and leave isLoginInProgress untouched.
        if(listener == null) {
            Logger.e(Auth.TAG, "[Login] AuthLoginListener is null");
            return;
        } else if(!isInitialized){
            Logger.w(Auth.TAG, "[Login] need initialize first");
            ResultAPI result = new ResultAPI(-7, "[Login] need initialize first");
            onLoginFinish(result, loginType, null, null, fApiName, listener);
            return;
        } else if(isLoginInProgress) {
            Logger.w(Auth.TAG, "[Login] login is already in progress");
            ResultAPI result = new ResultAPI(-3, "[Login] login is already in progress");
            onLoginFinish(result, loginType, null, null, fApiName, listener);
            return;
        } else if(loginType == null) {
            Logger.w(Auth.TAG, "[Login] invalid loginType param (null)");
            ResultAPI result = new ResultAPI(-1, "[Login] invalid loginType param (null)");
            onLoginFinish(result, loginType, null, null, fApiName, listener);
            return;
        }
        else {
            // From here every branch, including the asynchronous ones, clears isLoginInProgress
            // before onLoginFinish. Otherwise later login, logout, showLoginSelection and
            // bindLogin calls would keep answering -3.
            isLoginInProgress = true;
        }

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }

        // 저장된 게스트 vid 와 세션 키로 로그인 타입 구분 처리
        final String guestVid = Property.getInstance().getValue("auth.guest_vid");
        Property.getInstance().getValue("auth.guest_vid_type");
        // Only whether these values are present matters here. A guest vid routes to the guest
        // flow, and the two session keys decide whether AUTO is allowed.
        final String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        final String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");

        // Switching on a null enum throws NullPointerException, which the null check above
        // prevents.
        switch (loginType) {
            case GUEST:
                // guest vid 가 존재하는 상태에서는 게스트 로그인을 하지 않도록 처리
                if(!TextUtils.isEmpty(guestVid)) {
                    // GUEST is accepted only while no guest vid is stored. With one present the
                    // call fails with -1, and the caller is told to use AUTO or ACCOUNT.
                    Logger.w(Auth.TAG, "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type.");

                    isLoginInProgress = false;
                    ResultAPI result = new ResultAPI(-1, "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type.");
                    onLoginFinish(result, loginType, null, null, fApiName, listener);

                    break;
                }

                internalGuestLogin(fApiName, listener);
                break;
            case ACCOUNT:
                internalAccountLogin(fApiName, listener);
                break;
            case AUTO:
                // AUTO needs at least one stored session key. With one, a stored guest vid picks
                // the guest flow and otherwise the account flow. For example, an account key with
                // no guest vid leads to internalAccountLogin, which shows the login dialog again.
                if(TextUtils.isEmpty(guestSessionkey) && TextUtils.isEmpty(accountSessionkey)) {
                    Logger.w(Auth.TAG, "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type.");

                    isLoginInProgress = false;
                    ResultAPI result = new ResultAPI(-1, "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type.");
                    onLoginFinish(result, loginType, null, null, fApiName, listener);

                    break;
                }

                if (!TextUtils.isEmpty(guestVid)) {
                    internalGuestLogin(fApiName, listener);
                } else {
                    internalAccountLogin(fApiName, listener);
                }
                break;
            // Reached for any other enum value; SELECT is never accepted as a request here.
            default:
                String logMsg = "[Login] invalid loginType param " + loginType;
                Logger.w(Auth.TAG, logMsg);

                isLoginInProgress = false;
                ResultAPI result = new ResultAPI(-1, logMsg);
                onLoginFinish(result, loginType, null, null, fApiName, listener);
                break;
        }
    }

    /**
     * Runs the guest login request and maps its errno to a result. 0 stores the guest session
     * (code 0), 10 wipes guest data (-9), 2000 shows the block dialog and then reports -8, any
     * other errno gives -8, and a failed request gives -5. Every branch clears isLoginInProgress
     * before onLoginFinish, which reports GUEST in each case.
     */
    private void internalGuestLogin(final String fApiName, final Auth.AuthLoginListener listener) {
        Logger.i(Auth.TAG, "[Login] [internalGuestLogin]");

        LoginCenter.getInstance().guestLogin(new HttpClient.HttpRequestListener() {
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if(resultApi.isSuccess()) {
                    final String did = Property.getInstance().getValue("auth.did");
                    LoginCenter.ResponseGuestLogin responseGuestLogin = new LoginCenter.ResponseGuestLogin(httpClientResponse.content);
                    // errno 0: the new guest session replaces any account session. Afterwards
                    // processLoginType sees the guest key and login(AUTO) takes the guest flow.
                    if(responseGuestLogin.errno == 0) {
                        // 서버로부터 수신한 게스트 vid, guest session key 정보 session 관리 모드 (저장 및 업데이트)
                        Property.getInstance().setValue("auth.guest_vid", responseGuestLogin.guestVid);
                        Property.getInstance().setValue("auth.guest_vid_type", "v1");
                        Property.getInstance().setValue("auth.guest_session_key", responseGuestLogin.guestSessionkey);
                        // 계정 관련 세션 정보를 비움
                        Property.getInstance().setValue("auth.account_vid", "");
                        Property.getInstance().setValue("auth.account_vid_type", "");
                        Property.getInstance().setValue("auth.account_session_key", "");
                        if(!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                        }

                        String logMsg = "[Login] [internalGuestLogin] " + responseGuestLogin.toString();
                        Logger.i(Auth.TAG, logMsg);

                        // The field becomes AUTO so that a later login(AUTO) passes its session
                        // key check. The callback reports GUEST, the type just performed.
                        loginType = Auth.LoginType.AUTO;
                        currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, responseGuestLogin.guestSessionkey);

                        isLoginInProgress = false;

                        ResultAPI result = new ResultAPI(0, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);
                    } else if (responseGuestLogin.errno == 10) { /* Invalid session key / Invalid session */
                        // guest vid, guest session key 정보 session 관리 모드 (clear)
                        Property.getInstance().setValue("auth.guest_vid", "");
                        // On an invalid session the guest data is wiped and loginType becomes
                        // ACCOUNT. The result is -9, and the reported account carries the vid but
                        // no session key.
                        Property.getInstance().setValue("auth.guest_vid_type", "");
                        Property.getInstance().setValue("auth.guest_session_key", "");
                        if(!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                        }

                        String logMsg = "[Login] [internalGuestLogin] invalid session";
                        Logger.w(Auth.TAG, logMsg);

                        loginType = Auth.LoginType.ACCOUNT;
                        currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, null);

                        isLoginInProgress = false;

                        ResultAPI result = new ResultAPI(-9, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);
                    } else if (responseGuestLogin.errno == 2000) {
                        // blacklist user by HIVE server's policy check
                        final String logMsg = "[Login] [internalGuestLogin] black list user : " + responseGuestLogin.block_message;
                        Logger.w(Auth.TAG, logMsg);

                        Auth.AuthMaintenanceActionType actionType;
                        // block_action 1 maps to EXIT and every other value to DONE.
                        // checkMaintenance maps its notice_action codes differently.
                        switch (responseGuestLogin.block_action) {
                            case 1:
                                actionType = Auth.AuthMaintenanceActionType.EXIT;
                                break;
                            default:
                                actionType = Auth.AuthMaintenanceActionType.DONE;
                                break;
                        }

                        // A block carries an empty URL and -1 as the remaining time.
                        Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(
                                responseGuestLogin.block_title,
                                responseGuestLogin.block_message,
                                responseGuestLogin.block_button,
                                actionType,
                                "",
                                -1);

                        // The callback waits until the dialog is dismissed, so isLoginInProgress
                        // stays set while it is on screen. After dismissal, the account with the
                        // returned key is reported along with -8, and the field becomes AUTO.
                        new MaintenanceDialog(com.galvivo.Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loginType = Auth.LoginType.AUTO;
                                currentAccount = new Auth.Account(responseGuestLogin.guestVid, null, did, responseGuestLogin.guestSessionkey);

                                isLoginInProgress = false;

                                ResultAPI result = new ResultAPI(-8, logMsg);
                                onLoginFinish(result, Auth.LoginType.GUEST, currentAccount, null, fApiName, listener);
                            }
                        }).show();
                    } else {
                        // Any other errno is reported as -8 without touching stored session data.
                        String logMsg = "[Login] [internalGuestLogin] guest login developer error : " + responseGuestLogin.toString();
                        Logger.w(Auth.TAG, logMsg);

                        isLoginInProgress = false;

                        ResultAPI result = new ResultAPI(-8, logMsg);
                        onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                    }
                } else {
                    String logMsg = "[Login] [internalGuestLogin] network error : " + resultApi.toString();
                    Logger.w(Auth.TAG, logMsg);

                    isLoginInProgress = false;

                    ResultAPI result = new ResultAPI(-5, logMsg);
                    onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Account login in two stages: the SocialDialog login dialog, then LoginCenter.login. errno 0
     * either stores the account session, or enters SELECT when no session key comes back. 10 or
     * 103 clears the account session and closes the dialog session (-9), 2000 shows the block
     * dialog (-8), and other errno values give -8. A failed request gives -5 and a cancelled
     * dialog -6.
     */
    private void internalAccountLogin(final String fApiName, final Auth.AuthLoginListener listener) {
        Logger.i(Auth.TAG, "[Login] [internalAccountLogin]");

        // The dialog is shown from the main looper. LoginCenter.login is called only when it
        // reports success.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {
                SocialDialog.loginHive(new SocialHive.ShowHiveDialogListener() {

                    public void onShowHiveDialog(ResultAPI loginHiveResult) {

                        if (loginHiveResult.isSuccess()) {
                            LoginCenter.getInstance().login(new HttpClient.HttpRequestListener() {

                                public void onHttpRequest(final ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                                    if(resultApi.isSuccess()) {
                                        final String did = Property.getInstance().getValue("auth.did");
                                        // uid goes into every Account built in this callback.
                                        // logout later treats a non-empty uid as the sign that the
                                        // social logout dialog is needed.
                                        final String uid = Property.getInstance().getValue("social.uid");

                                        LoginCenter.ResponseLogin responseLogin = new LoginCenter.ResponseLogin(httpClientResponse.content);
                                        if(responseLogin.errno == 0) {
                                            // valid account
                                            if( TextUtils.isEmpty(responseLogin.accountSessionkey) ) {
                                                // account 사용중, 정상 상태는 아니므로 게스트 계정과의 계정 정보 선택을 위한 준비 함.
                                                recentSelectAccountUrl = responseLogin.url;

                                                // errno 0 with an empty account session key is the
                                                // conflict case. The select URL is kept for
                                                // showLoginSelection and bindLogin, and both the
                                                // current guest vid and the vid already in use are
                                                // reported so the caller can choose.
                                                String guestVid = Property.getInstance().getValue("auth.guest_vid");
                                                Auth.Account currentVid = new Auth.Account(guestVid, null, did, null);
                                                Auth.Account usedVid = new Auth.Account(responseLogin.accountVid, uid, did, null);

                                                final String logMsg = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = "+currentVid.toString()+", used vid = "+usedVid.toString();
                                                Logger.d(Auth.TAG, logMsg);

                                                // SELECT is the only state in which requestUpdate
                                                // proceeds. currentAccount is left unchanged, and
                                                // the result code is 0 although no session was
                                                // granted.
                                                loginType = Auth.LoginType.SELECT;

                                                isLoginInProgress = false;

                                                ResultAPI result = new ResultAPI(0, logMsg);
                                                onLoginFinish(result, Auth.LoginType.SELECT, currentVid, usedVid, fApiName, listener);
                                            } else {
                                                // 게스트 계정 관련 session 정보 지우고,
                                                // 완전하게 사용하는 account 정보 update,
                                                // 게스트 계정 관련 세션 정보를 비움
                                                Property.getInstance().setValue("auth.guest_vid", "");
                                                // The guest session is cleared and the account
                                                // session stored in one save. The authorized flag is
                                                // also set, so the next initialize finds the account
                                                // key and picks AUTO.
                                                Property.getInstance().setValue("auth.guest_vid_type", "");
                                                Property.getInstance().setValue("auth.guest_session_key", "");
                                                Property.getInstance().setValue("auth.account_vid", responseLogin.accountVid);
                                                Property.getInstance().setValue("auth.account_vid_type", "v1");
                                                Property.getInstance().setValue("auth.account_session_key", responseLogin.accountSessionkey);
                                                Property.getInstance().setValue("auth.isAuthorized", String.valueOf(true));
                                                if (!Property.getInstance().isAutosave()) {
                                                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                                }

                                                final String logMsg = "[Login] [internalAccountLogin] " + responseLogin.toString();
                                                Logger.i(Auth.TAG, logMsg);

                                                loginType = Auth.LoginType.AUTO;
                                                currentAccount = new Auth.Account(responseLogin.accountVid, uid, did, responseLogin.accountSessionkey);

                                                isLoginInProgress = false;

                                                ResultAPI result = new ResultAPI(0, logMsg);
                                                onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);
                                            }
                                        } else if (responseLogin.errno == 10 || responseLogin.errno == 103) { /* (Login center) Invalid session key / (Hive) invalid token (Invalid session) */
                                            // account vid, account session key 정보 session 관리 모드 (clear)
                                            Property.getInstance().setValue("auth.account_vid", "");
                                            // Only the account session is cleared. Any guest data
                                            // stays, so a later login(AUTO) can still take the
                                            // guest flow if a guest key remains.
                                            Property.getInstance().setValue("auth.account_vid_type", "");
                                            Property.getInstance().setValue("auth.account_session_key", "");
                                            if(!Property.getInstance().isAutosave()) {
                                                Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                                            }

                                            // HIVE 로그아웃 후 세션 오류를 전달
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    SocialDialog.logoutHive(new SocialHive.ShowHiveDialogListener() {
                                                        public void onShowHiveDialog(ResultAPI logoutHiveResult) {
                                                            // errno 10 is reported as a login center session
                                                            // error; 103 is reported with the other label.
                                                            final String logMsg = "[Login] [internalAccountLogin] invalid " + (responseLogin.errno == 10 ?"login center":"hive") + " session : " + responseLogin.toString();
                                                            Logger.w(Auth.TAG, logMsg);

                                                            loginType = Auth.LoginType.ACCOUNT;
                                                            currentAccount = null;

                                                            isLoginInProgress = false;

                                                            ResultAPI result = new ResultAPI(-9, logMsg);
                                                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                                        }
                                                    }).show();
                                                }
                                            });
                                        } else if (responseLogin.errno == 2000) {
                                            // blacklist user by HIVE server's policy check
                                            final String logMsg = "[Login] [internalAccountLogin] black list user : " + responseLogin.block_message;
                                            Logger.w(Auth.TAG, logMsg);

                                            Auth.AuthMaintenanceActionType actionType;
                                            // Same mapping and delivery as the guest block case.
                                            // The callback waits for dismissal, reports -8 with
                                            // the account, and sets the field to AUTO.
                                            switch (responseLogin.block_action) {
                                                case 1:
                                                    actionType = Auth.AuthMaintenanceActionType.EXIT;
                                                    break;
                                                default:
                                                    actionType = Auth.AuthMaintenanceActionType.DONE;
                                                    break;
                                            }

                                            Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(
                                                    responseLogin.block_title,
                                                    responseLogin.block_message,
                                                    responseLogin.block_button,
                                                    actionType,
                                                    "",
                                                    -1);

                                            new MaintenanceDialog(com.galvivo.Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    loginType = Auth.LoginType.AUTO;
                                                    currentAccount = new Auth.Account(responseLogin.accountVid, uid, did, responseLogin.accountSessionkey);

                                                    isLoginInProgress = false;

                                                    ResultAPI result = new ResultAPI(-8, logMsg);
                                                    onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);
                                                }
                                            }).show();
                                        } else {
                                            String logMsg = "[Login] [internalAccountLogin] login developer error : " +responseLogin.toString();
                                            Logger.w(Auth.TAG, logMsg);

                                            isLoginInProgress = false;

                                            ResultAPI result = new ResultAPI(-8, logMsg);
                                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                        }
                                    } else {
                                        String logMsg = "[Login] [internalAccountLogin] network error : " + resultApi.toString();
                                        Logger.w(Auth.TAG, logMsg);

                                        isLoginInProgress = false;

                                        ResultAPI result = new ResultAPI(-5, logMsg);
                                        onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                                    }
                                }
                            });
                        }  else {
                            // HIVE 로그인에 실패한 상태
                            String logMsg = "[Login] [internalAccountLogin] Hive Login canceled : " + loginHiveResult.toString();
                            // A cancelled or failed dialog login reports -6 without any server
                            // call.
                            Logger.w(Auth.TAG, logMsg);

                            isLoginInProgress = false;

                            ResultAPI result = new ResultAPI(-6, logMsg);
                            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Settles a SELECT conflict through a web dialog. After its checks it fetches the user's
     * profile for the official account's userid, builds the post body, and shows
     * LoginCenterSelectDialog at the saved select URL. A non-empty choice goes to requestUpdate;
     * an empty one cancels.
     */
    public void showLoginSelection(final Map<String, Object> currentVidData, final Map<String, Object> usedVidData, final Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if(listener == null) {
            Logger.e(Auth.TAG, "[selectLogin] AuthLoginListener is null");
            return;
        } else if(!isInitialized){
            Logger.w(Auth.TAG, "[selectLogin] need initialize first");
            ResultAPI result = new ResultAPI(-7, "[selectLogin] need initialize first");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(isLoginInProgress) {
            Logger.w(Auth.TAG, "[selectLogin] login is already in progress");
            ResultAPI result = new ResultAPI(-3, "[selectLogin] login is already in progress");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(TextUtils.isEmpty(recentSelectAccountUrl)) {
            Logger.w(Auth.TAG, "[selectLogin] select web url is empty. Please try login first");
            ResultAPI result = new ResultAPI(-1, "[selectLogin] select web url is empty. Please try login first");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(currentVidData == null || usedVidData == null) {
            Logger.w(Auth.TAG, "[selectLogin] invalid vid data (null)");
            ResultAPI result = new ResultAPI(-1, "[selectLogin] invalid vid data (null)");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }
        // Beyond the checks above, the conflict can be shown only while a guest session (vid and
        // key) and a social session (uid and token) are both stored. If any is missing the call
        // answers -9 before isLoginInProgress is set.
        String guestVid = Property.getInstance().getValue("auth.guest_vid");
        Property.getInstance().getValue("auth.guest_vid_type");
        String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
        String uid = Property.getInstance().getValue("social.uid");
        String uidSessionkey = Property.getInstance().getValue("social.session_token");

        if( TextUtils.isEmpty(guestVid) ||
                TextUtils.isEmpty(guestSessionkey) ||
                TextUtils.isEmpty(uid) ||
                TextUtils.isEmpty(uidSessionkey) ){
            Logger.w(Auth.TAG, "[selectLogin] invalid account session");
            ResultAPI result = new ResultAPI(-9, "[selectLogin] invalid account session");
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        isLoginInProgress = true;

        // The profile result code is not inspected. A null or empty list leaves uidId null.
        SocialHiveImpl.getInstance().getMyProfile(new SocialHive.ProfileListener() {
            public void onProfile(ResultAPI hiveProfileResult, List<SocialHive.ProfileHive> profileList) {
                String uidId = null;
                if( profileList != null && profileList.size() > 0) {
                    SocialHive.ProfileHive profileHive = profileList.get(0);
                    uidId = profileHive.identifier;
                }

                JSONObject jsonPostData = new JSONObject();
                try {
                    // mapToJSON's result is cast to JSONObject. A failed cast or a JSON error
                    // lands in the catch, which clears isLoginInProgress and reports -1.
                    JSONObject jsCurrentVidData = (JSONObject) Android.mapToJSON(currentVidData);
                    JSONObject jsUsedVidData = (JSONObject) Android.mapToJSON(usedVidData);
                    // When uidId is null, JSONObject.put removes "userid" instead of storing it.
                    jsUsedVidData.put("userid", uidId);

                    // The body has the form
                    // {"ui_ver":1,"appid":...,"guest_account":{...},"official_account":{...,"userid":...}}.
                    // Its string form is handed to the dialog together with
                    // recentSelectAccountUrl.
                    jsonPostData.put("ui_ver", 1);
                    jsonPostData.put("appid", ConfigurationImpl.getInstance().getAppId());
                    jsonPostData.put("guest_account", jsCurrentVidData);
                    jsonPostData.put("official_account", jsUsedVidData);
                }
                catch (Exception e) {
                    isLoginInProgress = false;
                    Logger.w(Auth.TAG, "[selectLogin] invalid post data");
                    ResultAPI result = new ResultAPI(-1, "[selectLogin] invalid post data");
                    onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                    return;
                }

                String postData = jsonPostData.toString();

                LoginCenterSelectDialog authLoginCenterSelectDialog = new LoginCenterSelectDialog(com.galvivo.Configuration.getContext(), recentSelectAccountUrl, postData, new LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener() {
                    public void onWebViewFinish(String select) {
                        // An empty selection counts as cancel. After the logout dialog closes,
                        // loginType returns to AUTO and -6 is reported as GUEST.
                        if(TextUtils.isEmpty(select)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    SocialDialog.logoutHive(new SocialHive.ShowHiveDialogListener() {
                                        public void onShowHiveDialog(ResultAPI hiveLogoutResult) {
                                            // hive 로그아웃 후,
                                            // 게스트 계정으로 로그인 모드 전환 후
                                            // 진행하던 계정 선택 작업은 마무리 한다.
                                            Logger.w(Auth.TAG, "[selectLogin] webView select error (canceled)");
                                            loginType = Auth.LoginType.AUTO;
                                            isLoginInProgress = false;

                                            ResultAPI result = new ResultAPI(-6, "[selectLogin] webView select error (canceled)");
                                            onLoginFinish(result, Auth.LoginType.GUEST, null, null, fApiName, listener);
                                        }
                                    }).show();
                                }
                            });
                        } else {
                            // A non-empty selection is the chosen vid. requestUpdate still
                            // requires loginType to be SELECT.
                            requestUpdate(select, listener, fApiName);
                        }
                    }
                });
                authLoginCenterSelectDialog.show();
            }
        });
    }

    /**
     * Settles a SELECT conflict without UI. After the same initialization, progress and URL checks
     * as showLoginSelection, plus an empty-vid check, it sends the given vid straight to
     * requestUpdate.
     */
    public void bindLogin(String selectedVid, Auth.AuthLoginListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if(listener == null) {
            Logger.e(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");
            return;
        } else if(!isInitialized){
            String logMsg = "[" + fApiName + "] need initialize first";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-7, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(isLoginInProgress) {
            String logMsg = "[" + fApiName + "] login is already in progress";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-3, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(TextUtils.isEmpty(recentSelectAccountUrl)) {
            String logMsg = "[" + fApiName + "] select web url is empty. Please try login first";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-1, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        } else if(TextUtils.isEmpty(selectedVid)) {
            String logMsg = "[" + fApiName + "] selected vid is empty or null.";
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-1, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }

        // Unlike showLoginSelection, no guest or social session check is made, and
        // isLoginInProgress is not set before the request.
        requestUpdate(selectedVid, listener, fApiName);
    }

    /**
     * Final step of both conflict paths: sends the chosen vid to LoginCenter.update. On errno 0 it
     * stores the account session and reports ACCOUNT with code 0; server errors give -8 and
     * request failures -5. Every LoginCenter outcome clears isLoginInProgress and moves loginType
     * to AUTO.
     */
    private void requestUpdate(String select, final Auth.AuthLoginListener listener, final String fApiName) {
        if(listener == null) {
            Logger.e(Auth.TAG, "[" + fApiName + "] AuthLoginListener is null");
            return;
        } else if(loginType != Auth.LoginType.SELECT) {
            String logMsg = "[" + fApiName + "] LoginType is not SELECT. current is " + loginType.getValue();
            Logger.w(Auth.TAG, logMsg);
            ResultAPI result = new ResultAPI(-9, logMsg);
            onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
            return;
        }
        LoginCenter.getInstance().update(select, new HttpClient.HttpRequestListener() {
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if(resultApi.isSuccess()) {
                    final String did = Property.getInstance().getValue("auth.did");
                    final String uid = Property.getInstance().getValue("social.uid");

                    LoginCenter.ResponseUpdate responseUpdate = new LoginCenter.ResponseUpdate(httpClientResponse.content);
                    // Success promotes the chosen vid just like a full account login: guest data
                    // is cleared, and the account vid, key and authorized flag are stored.
                    if(responseUpdate.errno == 0) {
                        Property.getInstance().setValue("auth.guest_vid", "");
                        Property.getInstance().setValue("auth.guest_vid_type", "");
                        Property.getInstance().setValue("auth.guest_session_key", "");
                        Property.getInstance().setValue("auth.account_vid", responseUpdate.accountVid);
                        Property.getInstance().setValue("auth.account_vid_type", "v1");
                        Property.getInstance().setValue("auth.account_session_key", responseUpdate.accountSessionkey);
                        Property.getInstance().setValue("auth.isAuthorized", String.valueOf(true));
                        if(!Property.getInstance().isAutosave()) {
                            Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                        }

                        String logMsg = "[selectLogin] success : "+responseUpdate.toString();
                        Logger.i(Auth.TAG, logMsg);

                        loginType = Auth.LoginType.AUTO;
                        currentAccount = new Auth.Account(responseUpdate.accountVid, uid, did, responseUpdate.accountSessionkey);

                        isLoginInProgress = false;

                        ResultAPI result = new ResultAPI(0, logMsg);
                        onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener);
                    } else {
                        String logMsg = "[selectLogin] UpdateUser error : "+responseUpdate.toString();
                        Logger.i(Auth.TAG, logMsg);

                        // Failures also move SELECT to AUTO. A further bindLogin then answers -9
                        // until a new login reaches the conflict branch, even though
                        // recentSelectAccountUrl is still set.
                        loginType = Auth.LoginType.AUTO;
                        isLoginInProgress = false;

                        ResultAPI result = new ResultAPI(-8, logMsg);
                        onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                    }
                } else {
                    String logMsg = "[selectLogin] UpdateUser network error : "+resultApi.toString();
                    Logger.i(Auth.TAG, logMsg);

                    loginType = Auth.LoginType.AUTO;
                    isLoginInProgress = false;

                    ResultAPI result = new ResultAPI(-5, logMsg);
                    onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener);
                }
            }
        });
    }

    /**
     * Requires initialization and no login in progress, then calls LoginCenter.logout and clears
     * local session and agreement data. When the current account has a uid, the social logout
     * dialog is shown before the result is reported. Results are posted through onLogoutFinish.
     */
    public void logout(final Auth.AuthLogoutListener listener) {
        Logger.i(Auth.TAG, "[logout]");

        final String fApiName = Logger.getCallMethodName(2);
        if(listener == null) {
            Logger.e(Auth.TAG, "[logout] AuthLogoutListener is null");
            return;
        }else if(!isInitialized){
            Logger.w(Auth.TAG, "[logout] need initialize first");
            ResultAPI result = new ResultAPI(-7, "[logout] need initialize first");
            onLogoutFinish(result, fApiName, listener);
            return;
        } else if(isLoginInProgress) {
            Logger.w(Auth.TAG, "[logout] login is already in progress");
            ResultAPI result = new ResultAPI(-3, "[logout] login is already in progress");
            onLogoutFinish(result, fApiName, listener);
            return;
        }

        // The server result is not inspected. Local data is wiped and success (0) is reported
        // whatever the request returned.
        LoginCenter.getInstance().logout(new HttpClient.HttpRequestListener() {

            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if(!Property.getInstance().isLoaded()) {
                    Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
                }

                // Vids and session keys are cleared. "auth.isAuthorized", "auth.did" and the
                // "social." keys are not touched here.
                Property.getInstance().setValue("auth.guest_vid", "");
                Property.getInstance().setValue("auth.guest_vid_type", "");
                Property.getInstance().setValue("auth.guest_session_key", "");
                Property.getInstance().setValue("auth.account_vid", "");
                Property.getInstance().setValue("auth.account_vid_type", "");
                Property.getInstance().setValue("auth.account_session_key", "");

                // Clearing the agreement version makes storedVersion 0 on the next initialize. If
                // the agreement request then errors and a local terms file with version 1 or more
                // matches, processAgreement shows the local terms dialog again.
                Property.getInstance().setValue("auth.agreement_version", "");
                Property.getInstance().setValue("auth.agreement_data", "");
                Property.getInstance().setValue("auth.agreement_ex_state", "");
                Property.getInstance().setValue("auth.agreement_ex_data", "");
                Property.getInstance().setValue("auth.agreement_privacy_state", "");

                if(!Property.getInstance().isAutosave()) {
                    Property.getInstance().writeProperties(com.galvivo.Configuration.getContext());
                }

                // Only accounts built with a uid need the social logout dialog: account login, a
                // successful select, or a dismissed account block. Guest accounts carry a null
                // uid.
                if(currentAccount != null && !TextUtils.isEmpty(currentAccount.uid)) {
                    // logged in the HIVE with social account
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            SocialDialog.logoutHive(new SocialHive.ShowHiveDialogListener() {
                                public void onShowHiveDialog(ResultAPI hiveResult) {
                                    currentAccount = null;
                                    // After logout the field is ACCOUNT, not null; only reset sets
                                    // it to null.
                                    loginType = Auth.LoginType.ACCOUNT;

                                    ResultAPI result = new ResultAPI(0, "[logout] success");
                                    onLogoutFinish(result, fApiName, listener);
                                }
                            }).show();
                        }
                    });
                } else {
                    currentAccount = null;
                    loginType = Auth.LoginType.ACCOUNT;

                    ResultAPI result = new ResultAPI(0, "[logout] success");
                    onLogoutFinish(result, fApiName, listener);
                }
            }
        });
    }

    /**
     * login 후 현재 계정 정보를 반환 한다.
     *
     * @return   현재 계정, 초기화 전이거나 로그인 중이거나 로그인 전이면 null
     */
    protected Auth.Account getAccountV1() {
        Auth.Account account = null;
        // Each refusal only logs and returns null. The checks run in this order, so an
        // uninitialized instance reports that even while a login is running.
        if(!isInitialized){
            Logger.e(Auth.TAG, "[getAccount] need initialize first");
        }else if(isLoginInProgress) {
            Logger.w(Auth.TAG, "[getAccount] login is already in progress");
        } else if(currentAccount == null) {
            Logger.w(Auth.TAG, "[getAccount] need login first");
        } else {
            Logger.i(Auth.TAG, "[getAccount] vid : " + currentAccount.vid);
            account = this.currentAccount;
        }
        return account;
    }

    /**
     * AuthV4 의 계정 정보를 반환 한다.
     */
    public Auth.Account getAccount() {
        // Reads the AuthV4 implementation's account, not this class's currentAccount, which
        // getAccountV1 returns.
        return AuthV4Impl.getAccountV4();
    }

    public boolean getIsInitialize() {
        return this.isInitialized;
    }

    /**
     * Shows the terms dialog with the saved review URL and reports once it is dismissed. Unlike
     * login it does not check isLoginInProgress.
     */
    public void showTerms(final Auth.AuthShowTermsListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if(listener == null) {
            Logger.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null");
            return;
        }else if(!isInitialized){
            // This refusal calls the listener directly on the caller's thread rather than posting
            // it.
            Logger.w(Auth.TAG, "[showTerms] need initialize first");
            ResultAPI result = new ResultAPI(-7, "[showTerms] need initialize first");
            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
            listener.onAuthShowTerms(result);
            return;
        }

        if(!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(com.galvivo.Configuration.getContext());
        }
        // The URL is the one saved during requestGetAgreement; when none was saved the dialog gets
        // "".
        String reviewUrl = Property.getInstance().getValue("auth.agreement_review_url");

        // The dialog object is created on the calling thread but shown on the main looper.
        // Dismissing it posts a default ResultAPI to the listener.
        final TermsDialog dialog = new TermsDialog(com.galvivo.Configuration.getContext());
        dialog.setUrl(TextUtils.isEmpty(reviewUrl) ? "" : reviewUrl);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ResultAPI result = new ResultAPI();
                        Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                        listener.onAuthShowTerms(result);
                    }
                });
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Shows the adult confirmation dialog on the main looper and forwards its result, with a
     * callback log, to the caller. A null listener returns silently. The uninitialized case
     * answers -7 directly on the caller's thread.
     */
    public void showAdultConfirm( final Auth.AuthAdultConfirmListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        if(listener == null) {
            Logger.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null");
            return;
        } else if(!isInitialized){
            Logger.w(Auth.TAG, "[showAdultConfirm] need initialize first");
            ResultAPI result = new ResultAPI(-7, "[showAdultConfirm] need initialize first");
            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
            listener.onAuthAdultConfirm(result);
            return;
        }

        final AdultConfirmDialog adultConfirmDialog = new AdultConfirmDialog(com.galvivo.Configuration.getContext(), new Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI result) {
                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthAdultConfirm(result);
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                adultConfirmDialog.show();
            }
        });
    }

    /**
     * Fetches the maintenance notice and reports it through the listener on the main looper. It
     * makes no initialization or null-listener check.
     */
    public void checkMaintenance(final boolean isShow, final Auth.AuthMaintenanceListener authMaintenanceListener) {
        final String fApiName = Logger.getCallMethodName(2);
        Provision.getInstance().getNotice(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {
                if(resultApi.isSuccess()) {
                    Provision.ResponseGetNotice responseGetNotice = new Provision.ResponseGetNotice(httpClientResponse.content);
                    if(responseGetNotice.errno == 0) {
                        if(responseGetNotice.notice_show == 1) {
                            Auth.AuthMaintenanceActionType actionType;
                            // notice_action 1 maps to OPEN_URL, 3 to DONE, and anything else to
                            // EXIT; for example, 2 yields EXIT.
                            switch (responseGetNotice.notice_action) {
                                case 1:
                                    actionType = Auth.AuthMaintenanceActionType.OPEN_URL;
                                    break;
                                case 3:
                                    actionType = Auth.AuthMaintenanceActionType.DONE;
                                    break;
                                default:
                                    actionType = Auth.AuthMaintenanceActionType.EXIT;
                                    break;
                            }

                            Auth.AuthMaintenanceInfo authMaintenanceInfo = new Auth.AuthMaintenanceInfo(
                                    responseGetNotice.notice_title,
                                    responseGetNotice.notice_message,
                                    responseGetNotice.notice_button,
                                    actionType,
                                    responseGetNotice.notice_url,
                                    responseGetNotice.remaining_time);

                            // With isShow, the result waits until the maintenance dialog is
                            // dismissed. Without it, the info is returned at once for the caller
                            // to present.
                            if(isShow) {
                                new MaintenanceDialog(com.galvivo.Configuration.getContext(), authMaintenanceInfo, new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                ResultAPI result = new ResultAPI(0, "checkMaintenance success : " + httpClientResponse.content);
                                                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                                authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo);
                                            }
                                        });
                                    }
                                }).show();
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        ResultAPI result = new ResultAPI(0, "checkMaintenance success : " + httpClientResponse.content);
                                        Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                        authMaintenanceListener.onAuthMaintenance(result, authMaintenanceInfo);
                                    }
                                });
                            }
                        } else  {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    ResultAPI result = new ResultAPI(0, "checkMaintenance success : " + httpClientResponse.content);
                                    Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                    authMaintenanceListener.onAuthMaintenance(result, null);
                                }
                            });
                        }
                    } else {
                        // A server errno gives -8 and a failed request gives -5; both pass null
                        // info.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                ResultAPI result = new ResultAPI(-8, "checkMaintenance server error : " + httpClientResponse.content);
                                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                                authMaintenanceListener.onAuthMaintenance(result, null);
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            ResultAPI result = new ResultAPI(-5, "checkMaintenance network error : " + String.valueOf(resultApi));
                            Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                            authMaintenanceListener.onAuthMaintenance(result, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Chains cleanup onto logout's callback without checking its result, so it runs even when
     * logout answered -7 or -3. After the property file is deleted, all in-memory state is
     * cleared, including isInitialized, so initialize must run again before login.
     */
    public void reset() {
        logout(new Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(final ResultAPI result) {
                IAPV4Impl.TransactionInfo.reset();
                IAPV4LogSender.getInstance().reset();

                // Property 파일(내부 저장소) 삭제
                Property.getInstance().deletePropertyFile();

                loginType = null;
                currentAccount = null;
                recentSelectAccountUrl = null;
                isLoginInProgress = false;
                isInitialized = false;
            }
        });
    }

    /**
     * Final step of the init chain. It stores the decided login type in the field, starts
     * promotion and push, restores cookies, then posts the wrapped listener with a default
     * ResultAPI. The wrapper posts again, so the caller's callback runs one main-loop turn after
     * this post.
     */
    private void onInitializeFinish(final Auth.AuthInitResult authInitResult) {
        loginType = authInitResult.loginType;

        final PromotionImpl promotionImpl = PromotionImpl.getInstance();
        promotionImpl.initialize();
        PushImpl.getInstance().initialize(null);

        HiveGraph.restoreCookie();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if(internalAuthInitializeListener != null){
                    internalAuthInitializeListener.onAuthInitialize(new ResultAPI(), authInitResult);
                }
            }
        });
    }

    /**
     * Shared exit for every login result. On success it marks engagement and promotion as logged
     * in and registers the push token before posting the callback. The loginType and
     * currentAccount parameters shadow the fields, so the callback gets exactly what the branch
     * passed, not the field values.
     */
    private void onLoginFinish(final ResultAPI result, final Auth.LoginType loginType, final Auth.Account currentAccount, final Auth.Account usedAccount, final String fApiName, final Auth.AuthLoginListener listener) {
        if(result.isSuccess()){
            UserEngagementImpl.getInstance().setLoggedIn(true);

            PushImpl pushImpl = PushImpl.getInstance();
            pushImpl.registerToken();

            PromotionImpl.getInstance().setLoggedIn(true);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogin(result, loginType, currentAccount, usedAccount);
            }
        });
    }

    /**
     * Logout counterpart: a success clears the logged-in flag in engagement and promotion, then
     * the callback is posted with its log.
     */
    private void onLogoutFinish(final ResultAPI result, final String fApiName, final Auth.AuthLogoutListener listener) {
        if(result.isSuccess()){
            UserEngagementImpl.getInstance().setLoggedIn(false);

            PromotionImpl.getInstance().setLoggedIn(false);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Logger.apiCallbackLog(Auth.TAG, fApiName, result.toString());
                listener.onAuthLogout(result);
            }
        });
    }

    /**
     * Static pass-through that reduces UserEngagementImpl's ResultAPI to its success flag.
     */
    public static boolean setEngagementReady(boolean bEnabled) {
        ResultAPI result = UserEngagementImpl.getInstance().setEngagementReady(bEnabled);
        return result.isSuccess();
    }

    /**
     * Activity start and stop are forwarded to AuthVerifier, whose verifier call gates step 4 of
     * initialization.
     */
    public void onStart(Activity activity) {
        AuthVerifier.getInstance().onActivityStarted();
    }

    public void onStop(Activity activity) {
        AuthVerifier.getInstance().onActivityStoped();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Forwards permission results to CheckPermission, whose listener was set in initialize when a
     * permission request was made.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        CheckPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
