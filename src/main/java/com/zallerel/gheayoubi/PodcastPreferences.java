/*
 * Reads the chosen player kind from the app's default shared preferences. The class holds only
 * static helpers and has a private constructor, so it is never instantiated.
 */
package com.zallerel.gheayoubi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The "player_type" preference (a PlayerType name) of the app's default preferences; STREAM when unset. */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
        String name=preferences.getString("player_type",PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
