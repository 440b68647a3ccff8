/*
 * Lazily created singleton that plays the tap and done sounds, each through its own MediaPlayer,
 * but only while the "sound" preference is on or unset.
 */
package com.lanlalix.android.rem.util.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.lanlalix.android.rem.R;

public class SoundManager {

    private static SoundManager instance;
    private MediaPlayer tapPlayer;
    private MediaPlayer donePlayer;
    private SharedPreferences preferences;

    /**
     * Only the first call's context builds the players and preferences; contexts passed on later
     * calls are ignored.
     */
    public static SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager();
            instance.tapPlayer = MediaPlayer.create(context, R.raw.tap);
            instance.donePlayer = MediaPlayer.create(context, R.raw.done);
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return instance;
    }

    private SoundManager() {

    }

    public void playTap() {
        // A missing "sound" key counts as enabled.
        if (preferences.getBoolean("sound", true)) {
            tapPlayer.start();
        }
    }

    public void playDone() {
        if (preferences.getBoolean("sound", true)) {
            donePlayer.start();
        }
    }

}
