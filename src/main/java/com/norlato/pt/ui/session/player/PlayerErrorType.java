/*
 * Lists the two kinds of player error: DEFAULT and INITIALIZATION.
 */
package com.norlato.pt.ui.session.player;

public enum PlayerErrorType {
    DEFAULT,
    INITIALIZATION
}
