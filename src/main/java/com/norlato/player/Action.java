/*
 * Lists the actions delivered to SessionPlayerListener.onAction callbacks.
 */
package com.norlato.player;

public enum Action {
  LEAVE_SESSION,
  CHOOSE_MUSIC,
  FINISH_SESSION
}
