package com.norlato.state;

import com.norlato.api.domain.update.Update;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to handle managing pending {@link Update}.
 *
 * This is a singleton class
 */
public final class PendingUpdates {

    /**
     * Insertion-ordered and duplicate-free by Update's equals, so an update added twice is drained
     * once, in first-added order.
     */
    private Set<Update> updates = new LinkedHashSet<>();

    /**
     * Do not create
     */
    private PendingUpdates() {}

    /**
     * Get singleton instance
     */
    public static PendingUpdates getInstance() {
        return PendingUpdatesHolder.instance;
    }

    /**
     * Add updates to pending updates. This is the holding tank.
     * @param updates
     */
    public void addUpdates(List<Update> updates) {
        // updates must not be null.
        this.updates.addAll(updates);
    }

    /**
     * Take updates off the current tank and return them.
     */
    public List<Update> drainUpdates() {
        // Copied before clearing, so later adds do not change the returned list.
        List<Update> currentUpdates = new ArrayList<>();
        currentUpdates.addAll(updates);
        // We are getting all current updates, so we 'reset' this and keep a running pending list
        updates.clear();
        return currentUpdates;
    }

    /**
     * Static class instance holder
     */
    private static class PendingUpdatesHolder {
        public static PendingUpdates instance = new PendingUpdates();
    }
}
