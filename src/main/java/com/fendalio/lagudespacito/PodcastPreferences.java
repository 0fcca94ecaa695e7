/*
 * Reads the chosen player type, stored by its constant name, from the default shared preferences.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences
{
    private static final String PLAYER_TYPE = "player_type";

    /**
     * The player type the user chose, streaming when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
