/*
 * Wraps a single Trainer; nothing here sets the field, so getTrainer returns null unless parsing
 * filled it.
 */
package com.norlato.api.domain.user;

public class TrainerHolder {
    private Trainer trainer;

    public Trainer getTrainer() {
        return trainer;
    }
}
