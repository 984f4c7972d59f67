/*
 * Static facade for fetching the signed-in user's Google profile: getMyProfile logs the listener,
 * delegates to the SocialGoogleImpl singleton and logs the return, with the profiles delivered
 * through SocialProfileGoogleListener.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.SocialGoogleImpl;

import java.util.ArrayList;

public class SocialGoogle {
	public static final String TAG = SocialGoogle.class.getSimpleName();

	/* Profile Model */
	public static class ProfileGoogle extends DataModel {
		public String userId;
		public String email;
		public String displayName;
		public String profileImageUrl;

		/**
		 * The no-argument constructor leaves every field null, for code that fills the fields one
		 * by one.
		 */
		public ProfileGoogle(){}
		public ProfileGoogle(String userId, String email, String displayName, String profileImageUrl) {
			this.userId = userId;
			this.email = email;
			this.displayName = displayName;
			this.profileImageUrl = profileImageUrl;
		}
	}

	/** Profile Listener */
	public static interface SocialProfileGoogleListener {
		public void onProfile(ResultAPI result, ArrayList<ProfileGoogle> profiles);
	}
	/** Active User Profile Data */
	public static void getMyProfile(final SocialProfileGoogleListener listener) {
		Logger.apiCalledLog(TAG, String.format("listener = %s", listener));
		SocialGoogleImpl.getInstance().getMyProfile(listener);
		Logger.apiReturnLog(TAG, "");
	}

}
