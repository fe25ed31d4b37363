package com.norlato.pt.ui;

/**
 * Specifies that a given object can be reloaded.
 */
public interface Reloadable {

    /**
     * Reloads all state and data needed to show the content.
     */
    void reloadData();

}
