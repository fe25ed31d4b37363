/*
 * Callbacks a session player sends: start interception, start, pause, finish, actions, errors and
 * video size changes.
 */
package com.norlato.player;

public interface SessionPlayerListener {

  boolean onInterceptSessionStart();

  void onSessionStarted(PlayerStatus status);

  void onSessionPaused(PlayerStatus status);

  void onSessionFinished();

  void onAction(Action action);

  void onError(Exception e);

  void onVideoSizeChanged(int width, int height);
}
