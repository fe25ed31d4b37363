// Stand-in for ExoPlayer 2.5 (not served here): ExoPlayer with its component and message types.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

  /** Something that receives messages sent through the player, on the playback thread. */
  interface ExoPlayerComponent {
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  /** A message for an {@link ExoPlayerComponent}. */
  final class ExoPlayerMessage {
    public final ExoPlayerComponent target;
    public final int messageType;
    public final Object message;

    public ExoPlayerMessage(ExoPlayerComponent target, int messageType, Object message) {
      this.target = target;
      this.messageType = messageType;
      this.message = message;
    }
  }

  void prepare(MediaSource mediaSource);
  void sendMessages(ExoPlayerMessage... messages);
  void blockingSendMessages(ExoPlayerMessage... messages);
}
