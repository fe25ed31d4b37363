/*
 * Reads the music stream's volume from AudioManager and scales it to a fraction of the stream's
 * maximum.
 */
package com.norlato.music;

import android.content.Context;
import android.media.AudioManager;

import com.norlato.core.CoreApplication;

/**
 * The device's media (music stream) volume.
 */
public final class MusicVolume {

    private MusicVolume() {
    }

    /**
     * The current music stream volume as a fraction of its maximum, from 0 to 1. It is 0 when the
     * audio service can't be reached.
     */
    public static float getVolume() {
        AudioManager audioManager = (AudioManager) CoreApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return 0f;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The max > 0 test avoids dividing by zero. Example: volume 5 of a maximum of 15 gives
        // about 0.33.
        return max > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0f;
    }
}
