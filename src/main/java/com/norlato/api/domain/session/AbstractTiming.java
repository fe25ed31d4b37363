package com.norlato.api.domain.session;

/**
 * The getters divide the stored values by 1000 and truncate, so 2500 gives 2.
 */
public abstract class AbstractTiming {

    private final long startTime;
    private final long endTime;

    protected AbstractTiming(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public final long getStartSeconds() {
        return this.startTime / 1000;
    }

    public final long getEndSeconds() {
        return this.endTime / 1000;
    }

}
