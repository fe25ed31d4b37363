// Stand-in for ExoPlayer 2.5 (not served here): a condition that threads can block on.
package com.google.android.exoplayer2.util;

public final class ConditionVariable {

  private boolean isOpen;

  /** Opens the condition; returns whether it was closed before. */
  public synchronized boolean open() {
    if (isOpen) {
      return false;
    }
    isOpen = true;
    notifyAll();
    return true;
  }

  /** Closes the condition; returns whether it was open before. */
  public synchronized boolean close() {
    boolean wasOpen = isOpen;
    isOpen = false;
    return wasOpen;
  }

  /** Blocks until the condition is open. */
  public synchronized void block() throws InterruptedException {
    while (!isOpen) {
      wait();
    }
  }
}
