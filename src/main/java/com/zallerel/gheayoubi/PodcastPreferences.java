package com.zallerel.gheayoubi;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The "player_type" preference (a PlayerType name) of the app's default preferences; STREAM when unset. */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences(context.getPackageName()+"_preferences",Context.MODE_PRIVATE);
        String name=preferences.getString("player_type",PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
