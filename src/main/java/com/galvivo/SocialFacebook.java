/*
 * Static facade over SocialFacebookImpl for profile, friend, message, invitation and post calls.
 * Each public method logs its listener, forwards the caller's data model and listener to the impl
 * singleton, and then logs the return. Results reach the caller only through the listener, since
 * these methods return void. The nested DataModel subclasses are plain public-field carriers that
 * are passed to the impl untouched here. isLogin is the one synchronous query.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialFacebookImpl;

import java.util.List;

public class SocialFacebook {
	public static final String TAG = SocialFacebook.class.getSimpleName();

	/** Profile */
	public static class ProfileFacebook extends DataModel {
		public String uid;
		public String profileImageUrl;
		public String username;
		public String email;
		public String gender;
		public String bio;
		public String language;
		public String country;
	}
	/** Facebook Post Contents */
	public static class SocialFacebookPostContents extends DataModel {
		public String contentURL;
		public String contentDescription;
		public String imageURL;
		public String title;
	}
	/** Facebook Message */
	public static class SocialFacebookMessage extends DataModel {
		public String message;
		public String dialogTitle;
		public String data;
		public String[] recipients;
	}

	/** Profile Data Listener */
	public static interface ProfileListener {
		/**
		 * Called with the call's ResultAPI and a list of profiles; getMyProfile and getFriends
		 * share this callback type, so a listener cannot tell from its signature which call
		 * produced it.
		 */
		public void onProfile(ResultAPI result, List<ProfileFacebook> profileList);
	}
	/** Active User Profile Data */
	public static void getMyProfile(final ProfileListener listener) {
		// Only the listener is logged; the request data is not written to the log.
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}
	public static void getFriends(final ProfileListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().getFriends(listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Send Facebook Message Listener */
	public static interface SendMessageFacebookListener {
		public void onSendMessageFacebook(ResultAPI result);
	}
	/** Send Facebook Message */
	public static void sendMessageFacebook(final SocialFacebookMessage message, final SendMessageFacebookListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().sendMessageFacebook(message, listener);
		Logger.apiReturnLog(TAG, "");
	}
	/** Show Invitation Message Dialog Listener */
	public static interface ShowInvitationDialogListener {
		public void onShowInvitationDialog(ResultAPI result, List<String> vidList);
	}
	/** Show Invitation Message Dialog */
	public static void showInvitationDialog(final SocialFacebookMessage message, final ShowInvitationDialogListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().showInvitationDialog(message, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Post Data Facebook Listener */
	public static interface PostFacebookListener {
		public void onPostFacebook(ResultAPI result);
	}
	/** Post Data in Facebook */
	public static void postFacebook(final SocialFacebookPostContents postContents, final PostFacebookListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialFacebookImpl.getInstance().postFacebook(postContents, listener);
		Logger.apiReturnLog(TAG, "");
	}

	/** Check if Facebook User is Logged In */
	public static boolean isLogin() {
		Logger.apiCalledLog(TAG, "");
		// The returned instance is discarded; calling getInstance() first means the impl singleton
		// is obtained before its static isLogin() is read, so any setup tied to first access has
		// run.
		SocialFacebookImpl.getInstance();
		boolean returnValue = SocialFacebookImpl.isLogin();
		Logger.apiReturnLog(TAG, ""+returnValue);
		return returnValue;
	}
}
