package com.galvivo.impl.social;

import com.galvivo.SocialHive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of Hive profiles by vid, shared by the social calls and their worker threads.
 */
public class HiveUserCache {

    private static final HiveUserCache hiveUserCache = new HiveUserCache();

    private final Map<String, SocialHive.ProfileHive> profiles = new HashMap<String, SocialHive.ProfileHive>();

    public static HiveUserCache getInstance() {
        return hiveUserCache;
    }

    private HiveUserCache() {
    }

    /**
     * A profile without a vid cannot be looked up and is not kept.
     */
    public synchronized void addProfile(SocialHive.ProfileHive profile) {
        if (profile != null && profile.vid != null) {
            profiles.put(profile.vid, profile);
        }
    }

    public synchronized void addProfiles(List<SocialHive.ProfileHive> profileList) {
        for (SocialHive.ProfileHive profile : profileList) {
            addProfile(profile);
        }
    }

    public synchronized SocialHive.ProfileHive getProfileByVID(String vid) {
        return profiles.get(vid);
    }
}
