/*
 * Holds the selected trainer in one shared instance and maps trainers to drawable resources. Two
 * hard-coded trainer IDs pick their own images, and a null trainer or any other ID takes the
 * default branch.
 */
package com.norlato.state;

import com.norlato.api.domain.user.Trainer;
import com.norlato.pt.R;

public class TrainerPlaceholder {

    // Shared instance
    public static TrainerPlaceholder getInstance() {
        return TrainerPlaceholderHolder.instance;
    }

    private Trainer trainer;

    public synchronized void setTrainer(Trainer currentTrainer) {
        this.trainer = currentTrainer;
    }
    public synchronized Trainer getTrainer() {
        return trainer;
    }

    public int getCurrentTrainerPlaceholder(){
        return getPlaceholderForTrainer(trainer);
    }

    public int getRestDrawable() {
        // A null trainer becomes an ID that matches no case. The second known ID falls through to
        // default, so it shares the default rest image with unknown trainers.
        String trainerId = trainer != null ? trainer.getId() : "";
        switch (trainerId) {
            case "57b4d8472e881d3096000001":
                return R.drawable.session_rest_lea;
            case "57b4d9d32e881d3096000002":
            default:
                return R.drawable.session_rest_adrian;
        }
    }

    /**
     * Works for any trainer passed in; getCurrentTrainerPlaceholder passes the stored one.
     */
    public int getPlaceholderForTrainer(Trainer trainer){
        String trainerId = trainer != null ? trainer.getId() : "";
        switch (trainerId) {
            case "57b4d8472e881d3096000001":
                return R.drawable.leandra_placeholder;
            case "57b4d9d32e881d3096000002":
                return R.drawable.adrian_placeholder;
            default:
                return R.drawable.trainers_placeholder;
        }
    }

    private static class TrainerPlaceholderHolder {
        public static TrainerPlaceholder instance = new TrainerPlaceholder();
    }
}
