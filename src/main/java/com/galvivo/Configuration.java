package com.galvivo;

import android.app.Activity;
import android.content.Context;

import com.galvivo.base.Logger;
import com.galvivo.impl.ConfigurationImpl;

import java.util.List;
import java.util.Map;

/**
 * Static facade over ConfigurationImpl.getInstance() for SDK settings. Context storage is kept
 * here, and the logging flags go straight to Logger.
 */
public class Configuration {

	/**
	 * @enum ZoneType
	 * @brief  Zone type in your game
	 */
	public enum ZoneType {
		SANDBOX           ("sandbox"),
		TEST              ("test"),
		REAL              ("real");

		private String value;
		ZoneType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * @enum HIVEPermissionType
	 * @brief  Permission type in your game
	 */
	public enum HIVEPermissionType {
		SDWRITE           ("sdwrite");

		private String value;
		HIVEPermissionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * @brief HIVE SDK Version(Android SDK)에서 제공하는 것으로 SDK 버전을 확인할 수 있습니다.
	 * @return String : android sdk version example : "4.0.0"
	 */
	public static String getHiveSDKVersion() {
		// Read from a constant in Const, so it needs no ConfigurationImpl instance.
		return Const.HIVE_SDK_VERSION;
	}

	/**
	 * @brief HIVE Reference Version(Frameworks SDK)에서 제공하는 것으로 SDK 버전을 확인할 수 있습니다.
	 * @return String : frameworks sdk version example : "1.0.0"
	 */
	public static String getReferenceSDKVersion() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getReferenceSDKVersion();
	}

	/*
	 * Context 설정
	 */
	private static Context applicationContext = null;
	private static Activity activityContext = null;

	/**
	 * Context get method
	 * @return Context
	 */
	public static Context getContext() {
		// Prefers the Activity once one has been set. Otherwise it returns the application
		// context, which is still null if setContext was never called with one.
		return activityContext != null ? activityContext : applicationContext;
	}

	/**
	 * Context set method
	 * setContext로 설정된 context를 다시 변경할 수 없음
	 * @param context
	 */
	public static void setContext(Context context) {
		// Each slot is written only once. The first Activity and the first non-Activity context
		// stick, and later calls are ignored. A null context fails both instanceof tests and is
		// ignored too.
		if(context instanceof Activity) {
			if(activityContext == null) activityContext = (Activity)context;
		}
		else if (context instanceof Context) {
			if(applicationContext == null) applicationContext = context;
		}
	}

	/**
	 * @brief HIVE App Id.
	 * 로컬에 설정한 정보에서 불러옴.
	 * @return String : hive_app_id
	 */
	public static String getAppId() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getAppId();
	}

	/**
	 * @brief HIVE App Id.
	 * 로컬에 설정한 정보를 변경함.
	 * @param appId : hive_app_id
	 */
	public static void setAppId(String appId) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setAppId(appId);
	}

	/**
	 * @brief HIVE Zone(Zone = sandbox, test, real).
	 * @return ZoneType
	 */
	public static ZoneType getZone() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getZone();
	}

	/**
	 * @brief HIVE Zone(Zone = sandbox, test, real).
	 * param zone : ZoneType
	 */
	public static void setZone(ZoneType zone) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setZone(zone);
	}

	/**
	 * @brief HIVE server setting.
	 * @return String : serverId.
	 */
	public static String getServerId() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getServerId();
	}

	/**
	 * @brief HIVE server setting.
	 * @param serverId : serverId.
	 */
	public static void setServerId(String serverId) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setServerId(serverId);
	}

	/**
	 * @brief 게임 언어 설정.
	 * @return hiveLanguage
	 */
	public static String setGameLanguage(String gameLanguage) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		// Unlike the other setters, this one returns a value: whatever setHiveLanguage returns for
		// the given language.
		return impl.setHiveLanguage(gameLanguage, true);
	}

	/**
	 * @brief Log 출력 사용 여부(true,false).
	 * @return Boolean : 로컬에 설정한 로그 사용 여부를 가져옴.
	 */
	public static Boolean getUseLog() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getUseLog();
	}


	/**
	 * @brief Log 출력 사용 여부(true,false).
	 * 로컬에 설정되어 있는 값이 변경됨.
	 * @param useLog : 로컬에 설정한 로그 사용 여부를 설정함.
	 */
	public static void setUseLog(Boolean useLog) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setUseLog(useLog);
	}


	/**
	 * 로그 전송시 사용하는 유니크 사용자아이디값 GET
	 */
	public static String getLogUserId() {
		// The log user id is held by Logger, not ConfigurationImpl, like the remote logging flags
		// below.
		return Logger.getLogUserId();
	}

	/**
	 * @param logUserId 로그 전송시 사용하게될 유니크 사용자아이디 입니다.
	 */
	public static void setLogUserId(String logUserId) {
		Logger.setLogUserId(logUserId);
	}

	/**
	 * 원격 로그 수집 사용 설정
	 *
	 * @param useRemoteLogging 원격 로그 사용할경우 True, 사용하지 않을 경우 False
	 * @return 최종 설정값
	 */
	public static Boolean setIsRemoteLogging(Boolean useRemoteLogging) {
		// Returns what Logger reports as the final setting after the call.
		return Logger.setIsRemoteLogging(useRemoteLogging);
	}

	/**
	 * 원격 로그 수집 사용 여부 확인
	 */
	public static Boolean isRemoteLogging() {
		return Logger.isRemoteLogging();
	}

	/**
	 * 원격 로깅시 상세전문 표시 여부(true,false).
	 *
	 * @param isRemoteDetailLogging 원격 로깅시 상세전문 표시 여부 세팅
	 */
	public static void setIsRemoteDetailLogging(Boolean isRemoteDetailLogging) {
		Logger.setIsRemoteDetailLogging(isRemoteDetailLogging);
	}

	/**
	 * 원격 로깅시 상세전문 표시 여부(true,false).
	 *
	 * @return 원격 로깅시 상세전문 표시 여부
	 */
	public static Boolean isRemoteDetailLogging() {
		return Logger.isRemoteDetailLogging();
	}

	/**
	 * @brief push message 사용 여부(true, false).
	 * @return Boolean : 로컬에 설정한 push 사용 여부를 가져옴.
	 */
	public static Boolean getUsePush() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getUsePush();
	}

	/**
	 * @brief push message 사용 여부(true, false).
	 * @param usePush : 로컬에 push 사용 여부를 설정함.
	 */
	public static void setUsePush(Boolean usePush) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setUsePush(usePush);
	}

	/**
	 * @brief permission(Map<HIVEPermissionType, Object>) 설정.
	 * 로컬에 설정되어 있는 퍼미션 설정 사항을 가져옴.
	 * @return Map<HIVEPermissionType, Object>
	 */
	public static Map<HIVEPermissionType, Object> getPermissions() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getPermissions();
	}

	/**
	 * @brief permission(Map<HIVEPermissionType, Object>) 설정.
	 * 퍼미션 설정 사항을 로컬에 변경됨.
	 */
	public static void setPermissions(Map<HIVEPermissionType, Object> permissions) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setPermissions(permissions);
	}

	/**
	 * @brief Company 설정.
	 * 로컬에 설정되어 있는 회사 정보를 가져옴.
	 * @return String : 회사 정보
	 */
	public static String getCompany() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getCompany();
	}

	/**
	 * @brief Company 설정.
	 * @param company : 회사 정보
	 */
	public static void setCompnay(String company) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setCompany(company);
	}

	/**
	 * @brief channelId = @market, @market을 channelId로 사용
	 * 로컬에 설정되어 있는 채널 ID를 가져옴.
	 * @return String : channelId
	 */
	public static String getChannel() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getChannel();
	}

	/**
	 * @brief channelId = @market, @market을 channelId로 사용
	 * 로컬에 채널 ID를 설정함.
	 * @param channelId : channelId
	 */
	public static void setChannel(String channelId) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setChannel(channelId);
	}

	/**
	 * @brief 마켓 정보.
	 * 로컬에 설정되어 있는 마켓 정보를 가져옴.
	 * @return String : 마켓 정보
	 */
	public static String getMarket() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getMarket();
	}

	/**
	 * @brief 마켓 정보.
	 * @param market : 마켓 정보
	 */
	public static void setMarket(String market) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setMarket(market);
	}

	/**
	 * @brief Country 정보.
	 *
	 * @return String country
	 */
	public static String getHiveCountry() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getHiveCountry();
	}

	/**
	 * @brief 만약 5000이면, 5초동안 응답이 없으면 실패로 판단 한다.
	 * 로컬에 설정되어 있는 http타임 아웃 설정값을 가져옴.
	 * @return int milliseconds
	 */
	public static int getHttpConnectTimeout() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getHttpConnectTimeout();
	}

	/**
	 * @brief 만약 5000이면, 5초동안 응답이 없으면 실패로 판단 한다.
	 * 로컬에 설정되어 있는 http타임 아웃 설정값을 설정 함.
	 * @param httpConnectTimeout milliseconds
	 */
	public static void setHttpConnectTimeout(int httpConnectTimeout) {
		// The value is in milliseconds and is passed on without any range check here.
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setHttpConnectTimeout(httpConnectTimeout);
	}

	/**
	 * @brief 만약 5000이면, 5초동안 데이터를 읽지 못하면 실패로 판단 한다.
	 * 로컬에 설정되어 있는 http타임 아웃 설정값을 가져옴.
	 * @return int milliseconds
	 */
	public static int getHttpReadTimeout() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getHttpReadTimeout();
	}

	/**
	 * @brief 만약 5000이면, 5초동안 데이터를 읽지 못하면 실패로 판단 한다.
	 * 로컬에 설정되어 있는 http타임 아웃 설정값을 설정함.
	 * @param httpReadTimeout milliseconds
	 */
	public static void setHttpReadTimeout(int httpReadTimeout) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setHttpReadTimeout(httpReadTimeout);
	}

	/**
	 * @brief logcat 기능에 사용.
	 * 로컬에 설정되어 있는 로그 최대 사이즈를 가져옴.
	 * @return int
	 */
	public static int getMaxGameLogSize() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getMaxGameLogSize();
	}

	/**
	 * @brief logcat 기능에 사용.
	 * 로컬에 설정되어 있는 로그 최대 사이즈를 설정함.
	 * @param maxGameLogSize
	 */
	public static void setMaxGameLogSize(int maxGameLogSize) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setMaxGameLogSize(maxGameLogSize);
	}

	/**
	 * @brief 로그 트랙커. stats 기능에 사용됨.
	 * 로컬에 설정되어 있는 트랙커 정보를 가져옴.
	 * @return List<Analytics.Tracker> trackers
	 */
	public static List<Analytics.Tracker> getTrackers() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getTrackers();
	}

	/**
	 * @brief 로그 트랙커. stats 기능에 사용됨.
	 * 로컬에 설정되어 있는 트랙커 정보를 설정함 .
	 */
	public static void setTrackers(List<Analytics.Tracker> trackers) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setTrackers(trackers);
	}

	/**
	 * 전체 설정값을 받을 수있다.
	 * @return Map<String, Object> 설정의 전체 Map을 가져온다. 설정 파일을 읽지 못하면 null.
	 */
	public static Map<String, Object> getConfiguration() {
		// Builds a separate ConfigurationImpl rather than using getInstance(), so the map comes
		// from what parseXmlConfigurationFile reads. It returns null when parsing fails, so
		// callers must check for null.
		ConfigurationImpl impl = new ConfigurationImpl();
		if (impl.parseXmlConfigurationFile()) {
			return impl.toMap();
		}
		return null;
	}
}
