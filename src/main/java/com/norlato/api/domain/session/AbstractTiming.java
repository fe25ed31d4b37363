package com.norlato.api.domain.session;

/**
 * The stored values are microseconds. The getters divide them by 1,000,000 and truncate, so
 * 2500000 gives 2.
 */
public abstract class AbstractTiming {

    private final long startTime;
    private final long endTime;

    protected AbstractTiming(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public final long getStartSeconds() {
        return this.startTime / 1000000;
    }

    public final long getEndSeconds() {
        return this.endTime / 1000000;
    }

}
