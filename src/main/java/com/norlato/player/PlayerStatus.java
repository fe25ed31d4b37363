/*
 * Mutable snapshot of a session player's state that is passed to onSessionStarted and
 * onSessionPaused: current component, position, play-when-ready, loading and ended. The
 * no-argument constructor and the loading accessors are package-private, so only code in this
 * package can create blank instances or change loading. toString leaves out loading and ended.
 */
package com.norlato.player;

import com.norlato.api.domain.session.SessionComponent;

public final class PlayerStatus {
  private SessionComponent currentComponent;
  private long position;
  private boolean playWhenReady;

  PlayerStatus() {}

  public PlayerStatus(SessionComponent component) {
    this.currentComponent = component;
  }

  public boolean isPlayWhenReady() {
    return playWhenReady;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public void setCurrentComponent(SessionComponent component) {
    this.currentComponent = component;
  }

  public SessionComponent getCurrentComponent() {
    return currentComponent;
  }

  public long getPosition() {
    return position;
  }

  public void setPosition(long position) {
    this.position = position;
  }

  private boolean loading;

  boolean isLoading() {
    return loading;
  }

  void setLoading(boolean loading) {
    this.loading = loading;
  }

  private boolean ended;

  public boolean isEnded() {
    return ended;
  }

  public void setEnded(boolean ended) {
    this.ended = ended;
  }

  @Override
  public String toString() {
    return "Status{" +
        "position=" + position +
        ", playWhenReady=" + playWhenReady +
        ", currentComponent=" + currentComponent +
        '}';
  }
}
