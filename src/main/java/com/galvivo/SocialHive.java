/*
 * Static facade over the SocialHiveImpl singleton for profile, friend-list, messaging, dialog and
 * badge calls. Each public method logs its arguments, fetches the singleton, forwards the request
 * and listener, and logs the return. Answers come back only through the listener interfaces
 * declared beside each call. The enums carry string codes exposed through getValue(), and the
 * DataModel subclasses hold request and response data in public fields.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialHiveImpl;

import java.util.List;

public class SocialHive {
	public static final String TAG = SocialHive.class.getSimpleName();

	/** Profile Hive Model */
	public static class ProfileHive extends DataModel {
		public String facebookId;
		public String googleplusId;
		public String identifier;
		public String vid;
		public String uid;
		public String userName;
		public String comment;
		public String profileImageUrl;
		public String birthday;
		public String email;
		public String gender;
		/**
		 * Boxed Boolean fields here can be null as well as true or false, so readers must check
		 * for null before unboxing.
		 */
		public Boolean cached;
		public String country;
		public String assnet;
		public Boolean gameFriend;
		/**
		 * Holds one of the HiveRelationRoute constants, or null when unset.
		 */
		public HiveRelationRoute relationRoute;
		public Boolean testAccount;
	}
	/** HiveRelationRoute */
	public static enum HiveRelationRoute {
		DEFAULT("default"),
		HIVE("hive"),
		FACEBOOK("facebook"),
		GAME("game"),
		CONTACT("contact");

		/**
		 * String code returned by getValue(); for example FACEBOOK yields "facebook".
		 */
		private String value;
		private HiveRelationRoute(String value){
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

	/**	Profile Listener */
	public static interface ProfileListener {
		public void onProfile(ResultAPI result, List<ProfileHive> profiles);
	}
	/* get My Profile */
	public static void getMyProfile(final ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}
	/**
	 * Takes the new name and reports through the same ProfileListener type used by getMyProfile;
	 * the name is handed to the impl unchanged.
	 */
	public static void setMyProfile(final String name, final ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.setMyProfile(name, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Friend Type */
	public static enum FriendType {
		/**
		 * The codes differ from the constant names, e.g. IN_GAME yields "ingame" and ALL_GAME
		 * "allgame", so use getValue() rather than name() when the code is needed.
		 */
		IN_GAME	("ingame"),
		OUT_GAME	("outgame"),
		INVITED		("invited"),
		ALL_GAME	("allgame");

		private String value;
		private FriendType(String value){
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	public static void getFriends(FriendType friendType, final ProfileListener listener) {
		// friendType must not be null: getValue() is called on it for the log before anything is
		// delegated, so a null throws NullPointerException here.
		Logger.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.getValue(), listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.getFriends(friendType, listener);
		Logger.apiReturnLog(TAG, "");
	}
	public static void getProfiles(String[] vidList, final ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.getProfiles(vidList, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Message Content */
	public static class MessageContent extends DataModel {
		public String imageUrl;
		public String message;
		public String vid;
		public String uid;
		public String thumbnailUrl;
		public Boolean usePush;

		/**
		 * The empty constructor leaves all fields null, including usePush.
		 */
		public MessageContent() { }

		public MessageContent(String vid, String uid, String message, String imageUrl, String thumbnailUrl, Boolean usePush) {
			this.vid = vid;
			this.uid = uid;
			this.message = message;
			this.imageUrl = imageUrl;
			this.thumbnailUrl = thumbnailUrl;
			this.usePush = usePush;
		}
	}
	/** Send Message Listener */
	public static interface SendMessageListener {
		public void onSendMessage(ResultAPI result);
	}
	public static void sendMessage(MessageContent messageContent, final SendMessageListener listener) {
		// messageContent must not be null, because toString() is called on it for the log; that
		// string is DataModel's JSON dump of every field.
		Logger.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.sendMessage(messageContent, listener);
		Logger.apiReturnLog(TAG, "");
	}
	/**
	 * Same contract as sendMessage, including the non-null messageContent rule, but forwarded to
	 * the impl's invitation path.
	 */
	public static void sendInvitationMessage(MessageContent messageContent, final SendMessageListener listener) {
		Logger.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.sendInvitationMessage(messageContent, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** HiveDialogType */
	public static enum HiveDialogType {
		HOME("home"),
		GAME("game"),
		USER("user"),
		CAFE("cafe"),
		INQUIRY("inquiry"),
		MESSAGE("message");

		private String value;
		private HiveDialogType(String value){
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	/** ShowHiveDialog Listener */
	public static interface ShowHiveDialogListener {
		public void onShowHiveDialog(ResultAPI result);
	}
	public static void showHiveDialog(HiveDialogType dialogType, String vid, final ShowHiveDialogListener listener) {
		// vid is passed through as given; the log line records vid and listener but not
		// dialogType.
		Logger.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.showHiveDialog(dialogType, vid, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Badge Model */
	public static class SocialBadge extends DataModel {
		/**
		 * Count of messages; an int, so it reads 0 until set.
		 */
		public int messageCount;
	}
	/** Badge Listener */
	public static interface SocialBadgeListener {
		public void onSocialBadge(ResultAPI result, SocialBadge badge);
	}
	/** get Badge Info */
	public static void getBadgeInfo(final SocialBadgeListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialHiveImpl instance = SocialHiveImpl.getInstance();
		instance.getBadgeInfo(listener);
		Logger.apiReturnLog(TAG, "");
	}
}
