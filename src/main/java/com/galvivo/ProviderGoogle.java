package com.galvivo;

import com.galvivo.base.Logger;
import com.galvivo.impl.Provider.ProviderGoogleImpl;

/**
 * APIs of the Google provider functions such as achievements and leaderboards.
 */
public class ProviderGoogle
{
    /**
     * Tag for every Logger call in this class. Each method logs the call, hands off to the
     * ProviderGoogleImpl singleton, then logs the return. The reveal, unlock, increment and submit
     * methods take no listener and return nothing.
     */
    public final static String TAG = ProviderGoogle.class.getSimpleName();

    /**
     * Provide the ability to reveal the achievements.
     *
     * @param achievementsId achievement id
     */
    public static void achievementsReveal( String achievementsId )
    {
        // String concatenation renders a null id as "null", so building the log line does not
        // throw before the call is handed off.
        String log = "achievementId = " + achievementsId;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().achievementsReveal(achievementsId);
        Logger.apiReturnLog(TAG, "");
    }
    /**
     * Provide the ability to unlock the achievements.
     *
     * @param achievementsId achievement id
     */
    public static void achievementsUnlock( String achievementsId )
    {
        String log = "achievementId = " + achievementsId;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().achievementsUnlock(achievementsId);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Provide the ability to increase increments of achievements.
     *
     * @param achievementsId incremental achievement id
     * @param value increment value
     */
    public static void achievementsIncrement( String achievementsId, int value )
    {
        // Both the id and the increment value are logged before handing off.
        String log = "incrementalAchievementId = " + achievementsId + ", value = " + value;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().achievementsIncrement(achievementsId, value);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Provide ability to show achievements.
     *
     * @param listener achievements listener
     */
    public static void showAchievements( GoogleAchievementsListener listener )
    {
        String log = "listener = " + listener;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().showAchievements(listener);
        Logger.apiReturnLog(TAG, "");
    }



    /**
     * Provide the ability to add the scores on the leaderboards.
     *
     * @param leaderboardsId leaderboard id
     * @param score score
     */
    public static void leaderboardsSubmitScore( String leaderboardsId, long score )
    {
        String log = "leaderboardId = " + leaderboardsId + ", score = " + score;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().leaderboardsSubmitScore(leaderboardsId, score);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Provide the ability to show the Leaderboard.
     *
     * @param listener : Leaderboard listener
     */
    public static void showLeaderboards( GoogleLeaderboardsListener listener )
    {
        String log = "listener = " + listener;
        Logger.apiCalledLog(TAG, log);
        ProviderGoogleImpl.getInstance().showLeaderboards(listener);
        Logger.apiReturnLog(TAG, "");
    }


    /**
     * Receives the result for showAchievements.
     */
    public interface GoogleAchievementsListener{
        void onAchievementsResult( ResultAPI result );
    }

    /**
     * Receives the result for showLeaderboards.
     */
    public interface GoogleLeaderboardsListener {

        void onLeaderboardsResult( ResultAPI result );
    }



}
