package com.galvivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PlatformHelperImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.impl.UserEngagementImpl;

/**
 * @ingroup Core
 * HIVE SDK의 onCreate, onResume, onActivityResult 관련 이벤트와 연동할 수 있는 API를 제공한다.
 *
 * @attention
 *
 * HIVE SDK의 원활한 동작을 위해서는 주요 이벤트 발생 시점에 HiveActivity를 이용해서
 *
 * 이벤트 정보를 전달해 주어야 함
 *
 * @sa
 *
 * HiveActivity에서 지원하는 이벤트는 다음과 같다.
 *
 * @li HiveActivity.onCreate (Activity.onCreate에서 호출)
 * @li HiveActivity.onResume  (Activity.onResume에서 호출)
 * @li HiveActivity.onStart
 * @li HiveActivity.onRestart
 * @li HiveActivity.onPause
 * @li HiveActivity.onStop
 * @li HiveActivity.onDestroy
 * @li HiveActivity.onActivityResult (Activity.onActivityResult에서 호출)
 * @li HiveActivity.onRequestPermissionsResult (Activity.onRequestPermissionsResult에서 호출)
 * @li HiveActivity.onSaveInstanceState
 * @li HiveActivity.onWindowFocusChanged
 *
 * 다음은 지원하는 이벤트 중 @b [HiveActivity.onActivityResult]  의 사용 방법이다.
 *
 * @code{.java}
 * public class MainActivity extends AppCompatActivity {
 *
 * // (중략)
 *
 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *
 * HiveActivity.onActivityResult(this, requestCode, resultCode, data);
 *
 * super.onActivityResult(requestCode, resultCode, data);
 * }
 * }
 * @endcode
 *
 */
public class HiveActivity {

    /**
     * Holds the last activity passed to onCreate, onResume, onStart or onRestart, and is null
     * until one of them runs. onPause, onStop and onDestroy never clear it, so it can still refer
     * to an activity that has gone away.
     */
    private static Activity recentActivity = null;

    public static Activity getRecentActivity() {
        return recentActivity;
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onCreate: Activity.onCreate 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * HiveActivity초기화, 푸시&페이스북 초기화, 액티비티 리스너 초기화
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Set before Configuration.setContext and module setup, so anything that calls
        // getRecentActivity during that setup sees this activity.
        recentActivity = activity;
        Configuration.setContext(activity);

        // The returned instance is discarded; the call only makes sure the singleton exists at
        // this point.
        SocialFacebookImpl.getInstance(); //페이스북 초기화
        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.onCreate(activity); //푸시 초기화
        // savedInstanceState is null on a fresh launch and only non-null after a recreation.
        ProviderImpl.onActivityCreate(savedInstanceState); //액티비티 이벤트 리스너 초기화
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onResume: Activity.onResume 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * 웹쿠키 동기화 시작, 애널리틱스 초기화, IAP 초기화, IAPV4 초기화, Advertising Id 초기화, 푸시 초기화, 프로모션 초기화, 핸들러 초기화
     */
    public static void onResume(Activity activity) {
        // Reassigned because another activity may have resumed since this one was created.
        recentActivity = activity;
        // Cookie sync starts before the modules resume, and onPause stops it only after they
        // pause, so it runs for the whole of their resumed state.
        WebCookieManager.startSync(activity); // 웹쿠키 동기화 시작
        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.onResume(activity); //애널리틱스 초기화

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.onResume(activity); //IAP 초기화
        IAPV4Impl iapv4Impl = IAPV4Impl.getInstance();
        iapv4Impl.onResume(activity);

        Android.updateAdvertisingId(activity); //Advertising Id 초기화

        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.onResume(activity); //푸시 초기화

        PromotionImpl promotionImpl = PromotionImpl.getInstance();
        promotionImpl.onResume(activity); //프로모션 초기화

        //핸들러 초기화
        Intent intent = activity.getIntent();
        if (intent != null && intent.getDataString() != null) {
            Logger.i("MainActivity", "onResume::intent.getDataString : " + intent.getDataString());
            if (UserEngagementImpl.getInstance().processURI(intent.getDataString())) {
                intent.setData(null);
            }
        } else if (intent != null && intent.getStringExtra("action") != null) {
            Logger.i("MainActivity", "onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            if (UserEngagementImpl.getInstance().processURI(intent.getExtras().getString("action"))) {
                intent.removeExtra("action");
            }
        } else {
            Logger.i("MainActivity", "onResume::intent has no value");
        }

    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onStart: Activity.onStart 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * 인증 시작
     */
    public static void onStart(Activity activity) {
        recentActivity = activity;
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.onStart(activity); //인증 시작

        AuthV4Impl authV4Impl = AuthV4Impl.getInstance();
        authV4Impl.onStart(activity);

        IAPV4Impl iapv4Impl = IAPV4Impl.getInstance();
        iapv4Impl.onStart(activity);

        // Pairs with ProviderImpl.onActivityStopped in onStop.
        ProviderImpl.onActivityStarted();
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onRestart: Activity.onRestart 이벤트 정보를 SDK에 전달한다.
     */
    public static void onRestart(Activity activity) {
        recentActivity = activity;
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onPause: Activity.onPause 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * 애널리틱스 OnPause, IAP OnPause, IAPV4 OnPause, 웹쿠키 동기화 중지, 푸시 OnPause
     */
    public static void onPause(Activity activity) {

        AnalyticsImpl analyticsImpl = AnalyticsImpl.getInstance();
        analyticsImpl.onPause(activity); //애널리틱스 중지

        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.onPause(activity);
        IAPV4Impl iapv4Impl = IAPV4Impl.getInstance();
        iapv4Impl.onPause(activity);

        WebCookieManager.stopSync(activity); //웹쿠키 동기화 중지

        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.onPause(activity);
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onStop: Activity.onStop 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * 인증 중지
     */
    public static void onStop(Activity activity) {
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.onStop(activity); //인증 중지

        AuthV4Impl authV4Impl = AuthV4Impl.getInstance();
        authV4Impl.onStop(activity);

        ProviderImpl.onActivityStopped();
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onDestroy: Activity.onDestroy 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     *  푸시 OnDestroy, IAP OnDestroy, IAPV4 OnDestroy, 액티비티 이벤트 리스너 종료
     *
     */
    public static void onDestroy(Activity activity) {
        PushImpl pushImpl = PushImpl.getInstance();
        pushImpl.onDestroy(activity);
        IAPImpl iapImpl = IAPImpl.getInstance();
        iapImpl.onDestroy(activity);
        IAPV4Impl iapv4Impl = IAPV4Impl.getInstance();
        iapv4Impl.onDestroy(activity);
        // Runs after the modules above have received onDestroy.
        ProviderImpl.onActivityDestroyed(); //액티비티 이벤트 리스너 종료
    }

    /**
     * Handles the delivered intent the same way as onResume handles activity.getIntent(). This
     * method neither updates recentActivity nor uses the activity argument.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        if (intent != null && intent.getDataString() != null) {
            Logger.i("MainActivity", "onNewIntent::intent.getDataString : " + intent.getDataString());
            if (UserEngagementImpl.getInstance().processURI(intent.getDataString())) {
                intent.setData(null);
            }
        } else if (intent != null && intent.getStringExtra("action") != null) {
            Logger.i("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            if (UserEngagementImpl.getInstance().processURI(intent.getExtras().getString("action"))) {
                intent.removeExtra("action");
            }
        } else {
            Logger.i("MainActivity", "onNewIntent::intent has no value");
        }
    }

    /**
     * Does nothing; forwarding the event has no effect.
     */
    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onActivityResult: Activity.onActivityResult 이벤트 정보를 SDK에 전달한다.
     *
     * @param [in] activity Activity 객체
     * @param [in] requestCode Activity요청 코드
     * @param [in] resultCode 결과 코드 (RESULT_OK | RESULT_CANCELED)
     * @param [in] data 전달된 데이터
     *
     * @sa
     *
     * 인증 결과 설정, 소셜 결과 설정, 플랫폼 헬퍼 결과 설정, 액티비티 리퀘스트 설정
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every result goes to all four receivers, in this order, whatever the requestCode.
        // Nothing here filters by requestCode, so each receiver must ignore codes that are not its
        // own.
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.onActivityResult(activity, requestCode, resultCode, data); //인증 결과 설정
        SocialHiveImpl socialImpl = SocialHiveImpl.getInstance();
        socialImpl.onActivityResult(activity, requestCode, resultCode, data); //소셜 결과 설정
        PlatformHelperImpl platformHelperImpl = PlatformHelperImpl.getInstance();
        platformHelperImpl.onActivityResult(activity, requestCode, resultCode, data); //플랫폼 헬퍼 결과 설정
        ProviderImpl.onActivityResult(requestCode, resultCode, data); //액티비티 리퀘스트 결과 설정
    }

    /**
     * @ingroup Core
     * @brief HiveActivity.onRequestPermissionsResult: Activity.onRequestPermissionsResult 이벤트 정보를 SDK에 전달한다.
     *
     * @sa
     *
     * 인증 권한 설정, 소셜 권한 설정
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // Only the auth and social modules receive permission results.
        AuthImpl authImpl = AuthImpl.getInstance();
        authImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults); //인증 권한 설정
        SocialHiveImpl socialImpl = SocialHiveImpl.getInstance();
        socialImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults); //소셜 권한 설정
    }

    /**
     * Only the promotion view reacts; the activity and newConfig are unused.
     */
    public static void onConfigurationChanged (Activity activity, android.content.res.Configuration newConfig){
        PromotionImpl promotionImpl = PromotionImpl.getInstance();
        promotionImpl.resizePromotionView();
    }

    /**
     * Android hands this bundle back through onCreate's savedInstanceState, which reaches
     * ProviderImpl.onActivityCreate.
     */
    public static void onSaveInstanceState(Activity activity, Bundle outState){
        ProviderImpl.onActivitySaveInstanceState(outState);
    }

    /**
     * Uses the same resize as onConfigurationChanged; both arguments are unused.
     */
    public static void onMultiWindowModeChanged (boolean isInMultiWindowMode, android.content.res.Configuration newConfig){
        PromotionImpl promotionImpl = PromotionImpl.getInstance();
        promotionImpl.resizePromotionView();
    }
}
