// Stand-in for Google Play services' GoogleSignInApi. The sign-in activity's result Intent gives the account:
// a non-null Intent signs in (optional extras "id", "email", "display_name"), a null one is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null);
        }
        String id = data.hasExtra("id") ? data.getStringExtra("id") : "100000000000000000001";
        String email = data.hasExtra("email") ? data.getStringExtra("email") : id + "@example.com";
        String displayName = data.hasExtra("display_name") ? data.getStringExtra("display_name") : "Google User";
        return new GoogleSignInResult(new GoogleSignInAccount(id, "idtoken-" + id, email, displayName));
    }

    public void signOut(GoogleApiClient client) {
    }
}
