// Stand-in for Google Play services' Games: calls are accepted and kept in calls; the UI calls return an Intent to start for result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api<Void> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    /** Achievement and leaderboard calls in order, e.g. "increment ach-2 5". */
    public static final java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Empty here, so the player stays signed in and calls keeps its entries, unlike Play Games
     * services, where signOut ends the player's games session.
     */
    public static void signOut(GoogleApiClient client) {
    }

    public static final class Achievements {
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

        public static void reveal(GoogleApiClient client, String id) {
            calls.add("reveal " + id);
        }

        public static void unlock(GoogleApiClient client, String id) {
            calls.add("unlock " + id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            calls.add("increment " + id + " " + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW);
        }
    }

    public static final class Leaderboards {
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            calls.add("submitScore " + leaderboardId + " " + score);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW);
        }
    }

    public static final class Videos {
        public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.CAPTURE_OVERLAY";

        public static Intent getCaptureOverlayIntent(GoogleApiClient client) {
            return new Intent(ACTION_CAPTURE_OVERLAY);
        }
    }
}
