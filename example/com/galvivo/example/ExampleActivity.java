/*
 * Shows the order a host activity uses with the SDK: every lifecycle callback is forwarded to
 * HiveActivity, AuthV4.setup runs once in onCreate, and only a successful setup leads to
 * AuthV4.signIn with the guest provider. The two volatile fields are the state ExampleLauncher
 * polls from the test thread: done turns true once setup fails or sign-in answers, and player
 * holds what sign-in returned.
 */
package com.galvivo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;

/** What a game does: forwards its lifecycle to HiveActivity, sets AuthV4 up, then signs in as a guest. */
public class ExampleActivity extends Activity {
    /**
     * Set only by the sign-in callback, to whatever playerInfo it passes, which may be null; stays
     * null when setup fails.
     */
    public volatile AuthV4.PlayerInfo player;
    public volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiveActivity.onCreate(this, savedInstanceState);

        AuthV4.setup((result, isAutoSignIn, did, providers) -> {
            System.out.println("setup: " + result + " isAutoSignIn=" + isAutoSignIn + " did=" + did + " providers=" + providers);
            // On a failed setup, sign-in is skipped but done is still set, so a waiting caller
            // stops polling with player left null.
            if (result.isFailure()) {
                done = true;
                return;
            }
            // Nested inside setup's callback so sign-in starts only after setup has reported
            // success.
            AuthV4.signIn(AuthV4.ProviderType.GUEST, (signInResult, playerInfo) -> {
                System.out.println("signIn(GUEST): " + signInResult + (playerInfo == null ? ""
                        : " playerId=" + playerInfo.playerId + " playerToken=" + playerInfo.playerToken + " did=" + playerInfo.did));
                player = playerInfo;
                done = true;
            });
        });
    }

    @Override protected void onStart() { super.onStart(); HiveActivity.onStart(this); }
    @Override protected void onRestart() { super.onRestart(); HiveActivity.onRestart(this); }
    @Override protected void onResume() { super.onResume(); HiveActivity.onResume(this); }
    /**
     * Pause, stop and destroy forward before calling super, while the start-side callbacks above
     * forward after it.
     */
    @Override protected void onPause() { HiveActivity.onPause(this); super.onPause(); }
    @Override protected void onStop() { HiveActivity.onStop(this); super.onStop(); }
    @Override protected void onDestroy() { HiveActivity.onDestroy(this); super.onDestroy(); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); HiveActivity.onNewIntent(this, intent); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
