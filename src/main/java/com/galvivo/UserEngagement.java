package com.galvivo;

import org.json.JSONObject;

/**
 * Engagement events delivered to the game: opened pushes, purchases updated outside the game and
 * promotion views opened by an engagement URI.
 */
public class UserEngagement {

    public interface EngagementListener {
        void onEngagement(ResultAPI result, EngagementEventType type, JSONObject param);
    }

    public enum EngagementEventType {
        IAP_UPDATED,
        REMOTE_PUSH,
        LOCAL_PUSH,
        PROMOTION_VIEW
    }
}
