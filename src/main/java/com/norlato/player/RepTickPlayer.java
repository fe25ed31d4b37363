/*
 * Plays short tick sounds in rotation, one per call to playTick. All instances share one static
 * SoundPool that loads three raw tick resources when the class is first used. Each instance keeps
 * its own tick index, so two instances rotate independently.
 */
package com.norlato.player;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.pt.R;

import java.util.LinkedList;
import java.util.List;

public final class RepTickPlayer {

  private static final SoundPoolLoader SOUND_POOL_LOADER = new SoundPoolLoader();
  private int tickIndex;

  public void playTick() {
    Logger.debug("RepTickPlayer", "playTick %s", tickIndex);
    SOUND_POOL_LOADER.playSound(tickIndex);
    // With three sounds loaded, successive calls play indexes 0, 1, 2, 0 and so on, because the
    // index wraps modulo the sound count.
    tickIndex++;
    tickIndex %= SOUND_POOL_LOADER.getSoundCount();
  }

  private static class SoundPoolLoader {
    private final SoundPool soundPool;
    private List<Integer> sounds;

    private SoundPoolLoader() {
      sounds = new LinkedList<>();
      Logger.debug("SoundPool", "Init");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
        attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
        AudioAttributes attr = attrBuilder.build();
        SoundPool.Builder poolBuilder = new SoundPool.Builder();
        // Only one stream may play at a time in this pool.
        poolBuilder.setMaxStreams(1);
        poolBuilder.setAudioAttributes(attr);
        soundPool = poolBuilder.build();
      } else {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      }

      Logger.debug("SoundPool", "Loading rep_tick_01");
      sounds.add(soundPool.load(CoreApplication.getInstance(), R.raw.rep_tick_01, 1));
      Logger.debug("SoundPool", "Loading rep_tick_02");
      sounds.add(soundPool.load(CoreApplication.getInstance(), R.raw.rep_tick_02, 1));
      Logger.debug("SoundPool", "Loading rep_tick_03");
      sounds.add(soundPool.load(CoreApplication.getInstance(), R.raw.rep_tick_03, 1));
    }

    public void playSound(int index) {
      if (index < sounds.size()) {
        int soundId = sounds.get(index);
        // Full left and right volume, priority 0, no looping, normal playback rate.
        soundPool.play(soundId, 1, 1, 0, 0, 1);
      }
    }

    public int getSoundCount() {
      return sounds.size();
    }
  }
}
