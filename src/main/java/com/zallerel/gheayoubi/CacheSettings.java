/*
 * Reads two cache switches from the default shared preferences, getting the Context by reflection
 * on ActivityThread.currentApplication. When no application can be found, each switch returns its
 * default of true instead of failing.
 */
package com.zallerel.gheayoubi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The download cache's settings, read from the default shared preferences. The callers pass no
 * Context, so the application is looked up here.
 */
public class CacheSettings {

    private CacheSettings() {
    }

    /**
     * "audio_cache_enabled", default true: downloads are made and kept in the cache. When false,
     * AudioCacheService queues no download and deletes nothing, and CacheSyncTask treats every
     * cached file as gone.
     */
    public static boolean isCacheEnabled() {
        return getBoolean("audio_cache_enabled", true);
    }

    /**
     * "audio_cache_queue_enabled", default true: entries left QUEUED (for example by an earlier
     * run that ended before their download) are started again when CacheSyncTask runs.
     */
    public static boolean isQueueEnabled() {
        return getBoolean("audio_cache_queue_enabled", true);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Context context = getContext();
        // For example, a call before the application exists, or after the reflection failed,
        // returns the default.
        if (context == null) {
            return defaultValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * The application, from the framework's ActivityThread (the only way to reach it without a
     * Context); null if it cannot be had.
     */
    static Context getContext() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // A null application also yields null, which getBoolean treats like a failed lookup.
            return (Context) application;
        } catch (Exception e) {
            return null;
        }
    }
}
