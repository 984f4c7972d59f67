package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthV4Impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static facade over the AuthV4Impl singleton. Each call logs its arguments, delegates, then logs
 * the return. Results arrive through the listener passed in, except for isAutoSignIn and
 * getPlayerInfo, which return directly.
 */
public class AuthV4 {
	public static final String TAG = AuthV4.class.getSimpleName();

	/**
	 * @brief  Return value of function setup.
	 */
	public interface AuthV4SetupListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param isAutoSignIn  Return value of autoSignIn condition.
		 * @param connectionId  Return value of serve connection workspace id.
		 * @param availableAuthList  Return value of authList.
		 */
		void onAuthV4Setup(ResultAPI result , boolean isAutoSignIn , String connectionId , ArrayList<AuthV4.ProviderType> availableAuthList);
	}

	/**
	 * @brief  Return value of function signIn.
	 */
	public  interface AuthV4SignInListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param playerInfo  Return value of authentication players information.
		 */
		void onAuthV4SignIn(ResultAPI result , PlayerInfo playerInfo);
	}

	/**
	 * @brief  Return value of function signOut.
	 */
	public  interface AuthV4SignOutListener {
		/**
		 * @param result  Data class for returning value and message.
		 */
		void onAuthV4SignOut(ResultAPI result);
	}

	/**
	 * @brief  Return value of function connect.
	 */
	public  interface AuthV4ConnectListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param playerInfo  Information of the connected player.
		 */
		void onAuthV4Connect(ResultAPI result , PlayerInfo playerInfo);
	}

	/**
	 * @brief  Return value of function disconnect.
	 */
	public  interface AuthV4DisconnectListener {
		/**
		 * @param result  Data class for returning value and message.
		 */
		void onAuthV4Disconnect(ResultAPI result);
	}

	/**
	 * @brief  Return value of function resolveConflict.
	 */
	public  interface AuthV4ResolveConflictListener {
		/**
		 * @param result  Data class for returning value and message.
		 */
		void onAuthV4ResolveConflict(ResultAPI result);
	}

	/**
	 * @brief  Return value of function getProfile.
	 */
	public  interface AuthV4GetProfileListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param profileInfoList Profile information list of players.
		 */
		void onAuthV4GetProfile(ResultAPI result , ArrayList<ProfileInfo> profileInfoList);
	}

	/**
	 * @brief  Return value of function showProfile.
	 */
	public  interface AuthV4ShowProfileListener {
		/**
		 * @param result  Data class for returning value and message.
		 **/
		void onAuthV4ShowProfile(ResultAPI result);
	}

	/**
	 * @brief  Return value of function showCafe.
	 */
	public  interface AuthV4ShowCafeListener {
		/**
		 * @param result  Data class for returning value and message.
		 **/
		void onAuthV4ShowCafe(ResultAPI result);
	}

	/**
	 * @brief  Return value of function showInquiry.
	 */
	public  interface AuthV4ShowInquiryListener {
		/**
		 * @param result  Data class for returning value and message.
		 **/
		void onAuthV4ShowInquiry(ResultAPI result);
	}

	/**
	 * @brief  Return value of function showTerms.
	 */
	public  interface AuthV4ShowTermsListener {
		/**
		 * @param result  Data class for returning value and message.
		 **/
		void onAuthV4ShowTerms(ResultAPI result);
	}

	/**
	 * @brief  Return value of function showAdultConfirm.
	 */
	public  interface AuthV4AdultConfirmListener {
		/**
		 * @param result  Data class for returning value and message.
		 **/
		void onAuthV4AdultConfirm(ResultAPI result);
	}

	/**
	 * @brief  Return value of function checkProvider.
	 */
	public  interface AuthV4CheckProviderListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param providerInfo  sign in device provider information.
		 **/
		void onDeviceProviderInfo(ResultAPI result , ProviderInfo providerInfo);
	}

	/**
	 * @brief  Return value of functions checkMaintenance and checkBlacklist.
	 */
	public  interface AuthV4MaintenanceListener {
		/**
		 * @param result  Data class for returning value and message.
		 * @param maintenanceInfoList  maintenance information.
		 **/
		void onAuthV4Maintenance(ResultAPI result , ArrayList<AuthV4MaintenanceInfo> maintenanceInfoList);
	}

	/**
	 * Return value of function getProviderFriendsList.
	 */
	public  interface AuthV4ProviderFriendsListener {
		void onGetProviderFriendsList(ResultAPI result, ProviderType providerType , Map<String, Long> friendIds);
	}

	/**
	 * @enum AuthV4MaintenanceActionType
	 * @brief Actions when closing.
	 */
	public enum AuthV4MaintenanceActionType {
		/**
		 * findValue must stay in step with these numbers. For example, EXIT is 2 and
		 * getStringValue gives "2".
		 */
		OPEN_URL		(1),
		EXIT 			(2),
		DONE 			(3);

		private int value;

		private AuthV4MaintenanceActionType(int value) {
			this.value = value;
		}

		public String getStringValue() {
			return String.valueOf(this.value);
		}

		public int getValue() { return value; }

		/**
		 * Inverse of getValue. Any key outside 1 to 3 yields null, so callers must handle a
		 * missing action.
		 */
		public static AuthV4MaintenanceActionType findValue(int key) {
			switch (key) {
				case 1: return OPEN_URL;
				case 2: return EXIT;
				case 3: return DONE;
			}

			return null;
		}
	}

	/**
	 * @enum ProviderType
	 * @brief Authentication provider.
	 */
	public enum ProviderType implements Serializable {
		GUEST 					("GUEST"),
		HIVE 					("HIVE"),
		FACEBOOK 				("FACEBOOK"),
		GOOGLE 					("GOOGLE"),
		QQ 						("QQ"),
		WEIBO 					("WEIBO"),
		VK 						("VK"),
		WECHAT 					("WECHAT"),
		APPLE 					("APPLE"),
		AUTO 					("AUTO");

		/**
		 * Lookup from the string value to the constant. It is filled by the static block below,
		 * which runs after every constant is built, so all of them are present.
		 */
		static private HashMap<String, ProviderType> map = new HashMap<>();

		static {
			for(ProviderType type : ProviderType.values()) {
				// String values must stay unique, because a duplicate would silently replace the
				// earlier constant in the map.
				map.put(type.value, type);
			}
		}

		private String 			value;

		ProviderType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Exact, case-sensitive match on the string value, so "google" does not find GOOGLE. An
		 * unknown or null key returns null.
		 */
		static public ProviderType getProviderType(String key) {
			return map.get(key);
		}
	}

	/**
	 * @class PlayerInfo
	 * @brief Player Integrate Information.
	 */
	public static class PlayerInfo extends ProfileInfo implements Serializable {
		/**
		 * Changing this id stops strings written by serialize() from being read back, and
		 * deserialize then returns null for them.
		 */
		private static final long serialVersionUID = 3738492374234L;
		public String playerToken ;
		public String did;
		public HashMap<ProviderType, ProviderInfo> providerInfoData = new HashMap<>();

		/**
		 * @constructor PlayerInfo
		 * @brief constructor.
		 */
		public PlayerInfo() {}

		/**
		 * @constructor PlayerInfo
		 * @param playerId Player id.
		 * @param playerName Player name.
		 * @param playerImageUrl Player image url.
		 * @param playerToken Player Server Auth Token.
		 * @param did Device ID.
		 * @param providerInfoData Provider Information.
		 * @brief constructor.
		 */
		public PlayerInfo(long playerId, String playerName, String playerImageUrl, String playerToken, String did, HashMap<ProviderType, ProviderInfo> providerInfoData) {
			this.playerId = playerId;
			this.playerName = playerName;
			this.playerImageUrl = playerImageUrl;
			this.playerToken = playerToken;
			this.did = did;
			// Stores the given map itself, so later changes made by the caller show through.
			// Passing null replaces the default empty map, and toString then throws on keySet().
			this.providerInfoData = providerInfoData;
		}

		/**
		 * @brief object serialize.
		 */
		public String serialize() {
			return Android.serialize(this);
		}

		/**
		 * @brief string deserialize.
		 */
		public static PlayerInfo deserialize(String serializeData) {
			// Returns null for null or empty input and for any failure while reading or casting,
			// since every exception is swallowed here.
			PlayerInfo playerInfo = null;

			if (TextUtils.isEmpty(serializeData) == false) {
				try {
					playerInfo = (PlayerInfo) Android.deserialize(serializeData);
				} catch (Exception e) {
				}
			}

			return playerInfo;
		}

		/**
		 * @brief Overriding string output.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(getClass().getSimpleName())
					.append(" =\n")
					.append("    playerId : ").append(playerId).append("\n")
					.append("    playerName : ").append(playerName).append("\n")
					.append("    playerImageUrl : ").append(playerImageUrl).append("\n")
					.append("    playerToken : ").append(playerToken).append("\n")
					.append("    did : ").append(did).append("\n")
					.append("    providerInfoData : ");
			ret.append("\n\n");

			// HashMap iteration order is not fixed, so provider lines can come out in any order.
			for (ProviderType type : providerInfoData.keySet()) {
				ret.append("    " + type + " : ").append(providerInfoData.get(type)).append("\n");
			}

			return ret.toString();
		}
	}

	/**
	 * @class ProfileInfo
	 * @brief Profile Information.
	 */
	public static class ProfileInfo extends DataModel implements Serializable {
		/**
		 * PlayerInfo extends this class, so changing this id also breaks reading back serialized
		 * PlayerInfo strings.
		 */
		private static final long serialVersionUID = 4839752348329L;
		public long playerId;				//  int64_t
		public String playerName;			//  string
		public String playerImageUrl;	//  string

		/**
		 * @constructor ProfileInfo
		 * @brief constructor.
		 */
		public ProfileInfo() {}

		/**
		 * @constructor ProfileInfo
		 * @param playerId		 Player id.
		 * @param playerName	 Player name.
		 * @param playerImageUrl Player image url.
		 * @brief constructor.
		 */
		public ProfileInfo(long playerId, String playerName, String playerImageUrl) {
			this.playerId = playerId;
			this.playerName = playerName;
			this.playerImageUrl = playerImageUrl;
		}
		/**
		 * @brief Overriding string output.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(getClass().getSimpleName())
					.append(" =\n")
					.append("    playerId: ").append(playerId).append("\n")
					.append("    playerName: ").append(playerName).append("\n")
					.append("    playerImageUrl: ").append(playerImageUrl).append("\n");

			ret.append("\n");

			return ret.toString();
		}
	}

	/**
	 * @class ProviderInfo
	 * @brief Provider information.
	 */
	public static class ProviderInfo extends DataModel implements Serializable {
		/**
		 * Same rule as above: ProviderInfo values are written as part of PlayerInfo through
		 * providerInfoData.
		 */
		private static final long serialVersionUID = 9834592837492L;
		public ProviderType providerType;
		public String providerUserId;

		/**
		 * @constructor providerInfo
		 * @brief constructor.
		 */
		public ProviderInfo() {}

		/**
		 * @constructor providerInfo
		 * @param providerType	Provider authentication type.
		 * @param providerUserId Provider UserId.
		 * @brief constructor.
		 */
		public ProviderInfo(ProviderType providerType, String providerUserId) {
			this.providerType = providerType;
			this.providerUserId = providerUserId;
		}

		/**
		 * @brief Overriding string output.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("\n      providerType: ").append(providerType).append("\n")
					.append("      providerUserId: ").append(providerUserId).append("\n");

			return ret.toString();
		}
	}

	/**
	 * @class AuthV4MaintenanceInfo
	 * @brief Maintenance information.
	 */
	public static class AuthV4MaintenanceInfo extends DataModel {
		public String title ;
		public String message ;
		public String button ;
		public AuthV4MaintenanceActionType action;
		public String url ;
		public int remainingTime ;
		public String startDate;
		public String endDate ;

		/**
		 * @constructor AuthV4MaintenanceInfo
		 * @brief constructor.
		 */
		public AuthV4MaintenanceInfo() {};

		/**
		 * @constructor AuthV4MaintenanceInfo
		 * @param {String} title 			title
		 * @param {String} message 			message
		 * @param {String} button 			button
		 * @param {AuthV4MaintenanceActionType} action 	action(1-URL, 2-EXIT, 3-DONE)
		 * @param {String} url 				url
		 * @param {int} remainingTime 	remainingTime
		 * @param {String} startDate  startDate
		 * @param {String} endDate 	 		endDate
		 * @brief constructor.
		 */
		public AuthV4MaintenanceInfo(String title, String message, String button, AuthV4MaintenanceActionType action, String url, int remainingTime, String startDate, String endDate) {
			this.title = title;
			this.message = message;
			this.button = button;
			this.action = action;
			this.url = url;
			this.remainingTime = remainingTime;
			this.startDate = startDate;
			this.endDate = endDate;
		}

		/**
		 * @brief Overriding string output.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("AuthV4MaintenanceInfo: \n")
					.append("    title: ").append(title).append("\n")
					.append("    message: ").append(message).append("\n")
					.append("    button: ").append(button).append("\n")
					.append("    action: ").append(action).append("\n")
					.append("    url: ").append(url).append("\n")
					.append("    remainingTime: ").append(remainingTime).append("\n")
					.append("    startDate: ").append(startDate).append("\n")
					.append("    endDate: ").append(endDate).append("\n")
					.append("\n");

			return ret.toString();
		}
	}

	/**
	 * @brief set list of using auth and start.
	 */
	public static void setup(AuthV4SetupListener listener) {
		// Starts AuthV4. The listener receives the auto sign-in state, a connection id and the
		// list of available providers.
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.setup(listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief login.
	 */
	public static void signIn(ProviderType providerType, AuthV4SignInListener listener) {
		// providerType must not be null, because getValue() is called on it for this log line
		// before delegation. connect and disconnect follow the same rule.
		Logger.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));

		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.signIn(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief logout.
	 */
	public static void signOut(AuthV4SignOutListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.signOut(listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief player linking.
	 */
	public static void connect(ProviderType providerType, AuthV4ConnectListener listener) {
		Logger.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.connect(providerType, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief member unlinking.
	 */
	public static void disconnect(ProviderType providerType , AuthV4DisconnectListener listener) {
		Logger.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.getValue(), listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.disconnect(providerType , listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief push to select account or token.
	 */
	public static void selectConflict(long playerId, AuthV4SignInListener listener) {
		// Only the player id is passed on, even though the log labels it PlayerInfo.
		Logger.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", playerId, listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.selectConflict(playerId, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief push merge or overwrite.
	 */
	public static void resolveConflict(AuthV4ResolveConflictListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.resolveConflict(listener);
		Logger.apiReturnLog(TAG, "");
	}

	/**
	 * @brief check auto login.
	 */
	public static boolean isAutoSignIn() {
		Logger.apiCalledLog(TAG, "");
		AuthV4Impl impl = AuthV4Impl.getInstance();

		// Synchronous, unlike most calls here: the answer is returned directly.
		final boolean result = impl.isAutoSignIn();
		Logger.apiReturnLog(TAG, "isAutoSignIn : " + result);

		return result ;
	}

	/**
	 * @brief get Cached playerInfo.
	 */
	public static PlayerInfo getPlayerInfo() {
		Logger.apiCalledLog(TAG, "");
		AuthV4Impl impl = AuthV4Impl.getInstance();

		// Returned directly rather than through a listener, and only the player id is written to
		// the log.
		PlayerInfo result = impl.getPlayerInfo();
		Logger.apiReturnLog(TAG, "PlayerInfo : " + (result != null ? String.valueOf(result.playerId) : "null"));

		return result;
	}

	/**
	 * @brief get profiles of players.
	 */
	public static void getProfile(ArrayList<Long> playerIdList, AuthV4GetProfileListener listener) {
		// The list of player ids is passed on unchanged and is not logged.
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.getProfile(playerIdList , listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief show of signInPage.
	 */
	public static void showSignIn(AuthV4SignInListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showSignIn(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief show of conflictPage.
	 */
	public static void showConflictSelection(Map<String, Object> providerInfoHashMap, Map<String, Object> hiveInfoHashMap,AuthV4SignInListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showConflictSelection(providerInfoHashMap, hiveInfoHashMap,listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief ProfilePage.
	 */
	public static void showProfile(long playerId, AuthV4ShowProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showProfile(playerId, listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief AuthV4ShowCafe.
	 */
	public static void showCafe(AuthV4ShowCafeListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showCafe(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief show of inquiry.
	 */
	public static void showInquiry(AuthV4ShowInquiryListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showInquiry(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief show of terms.
	 */
	public static void showTerms(AuthV4ShowTermsListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showTerms(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief show of adult confirmation.
	 */
	public static void showAdultConfirm(AuthV4AdultConfirmListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.showAdultConfirm(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief get provider information of the device.
	 */
	public static void checkProvider(ProviderType providerType, AuthV4CheckProviderListener listener) {
		// This log passes providerType itself rather than getValue(), so a null value reaches
		// AuthV4Impl instead of failing here.
		Logger.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType, listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkProvider(providerType, listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief check maintenance.
	 */
	public static void checkMaintenance(boolean useUI, AuthV4MaintenanceListener listener) {
		// useUI is logged under the name isShow.
		Logger.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", useUI, listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkMaintenance(useUI, listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief check blacklist.
	 */
	public static void checkBlacklist(boolean useUI,  AuthV4MaintenanceListener listener) {
		// Reports through the same listener type as checkMaintenance.
		Logger.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", useUI, listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.checkBlacklist(useUI, listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * Registers a listener for provider changes. It reuses AuthV4CheckProviderListener, so it
	 * receives a ResultAPI and a ProviderInfo.
	 */
	public static void setProviderChangedListener(final AuthV4CheckProviderListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.setProviderChangedListener(listener);
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * Delegates to AuthV4Impl.reset(), which decides what state is cleared.
	 */
	public static void reset() {
		Logger.apiCalledLog(TAG, "");
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.reset();
		Logger.apiReturnLog(TAG , "");
	}

	/**
	 * @brief get friends list
	 */
	public static void getProviderFriendsList(AuthV4.ProviderType type, AuthV4ProviderFriendsListener listener) {
		// The requested provider type is passed on but not logged.
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		AuthV4Impl impl = AuthV4Impl.getInstance();
		impl.getProviderFriendsList(type, listener);
		Logger.apiReturnLog(TAG , "");
	}
}
