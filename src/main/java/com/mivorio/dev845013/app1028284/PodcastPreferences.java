/*
 * Reads the stored player type by constant name, defaulting to STREAM; a stored string that names
 * no PlayerType makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
