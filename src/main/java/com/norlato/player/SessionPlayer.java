/*
 * Control surface of a session player: start, attach a video surface, seek within a component,
 * toggle play-when-ready, register player and annotation listeners, and release.
 */
package com.norlato.player;

import android.view.Surface;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;

public interface SessionPlayer {
  void start();

  void setSurface(Surface surface);

  void setPosition(SessionComponent component, long position, boolean playWhenReady);

  void addListener(SessionPlayerListener playerListener);

  void addControllerListener(SessionAnnotation controllerEventListener);

  void setPlayWhenReady(boolean playWhenReady);

  void release();

  void removeListener(SessionPlayerListener playerListener);
}
