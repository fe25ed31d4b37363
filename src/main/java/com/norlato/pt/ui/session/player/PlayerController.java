/*
 * Playback commands that annotation views send to the session player.
 */
package com.norlato.pt.ui.session.player;

import com.norlato.player.Action;

public interface PlayerController {
    void play();

    void pause();

    void rewind(boolean continuous);

    void fastForward(boolean continuous);

    void onAction(Action action);
}
