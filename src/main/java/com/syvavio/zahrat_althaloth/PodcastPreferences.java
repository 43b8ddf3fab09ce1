/*
 * Reads the playback mode stored in the app's default shared preferences; when nothing is stored
 * under the key, STREAM is used.
 */
package com.syvavio.zahrat_althaloth;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
final class PodcastPreferences {

    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        // PlaybackMode.valueOf throws IllegalArgumentException when the stored text names no
        // PlaybackMode constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                        .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
