// Stand-in for Google Fit (not served here): a fitness session (name, identifier, activity, start and end time).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {

    private final String name;
    private final String identifier;
    private final String activity;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private Session(Builder builder) {
        name = builder.name;
        identifier = builder.identifier;
        activity = builder.activity;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isOngoing() {
        return endTimeMillis == 0;
    }

    @Override
    public String toString() {
        return "Session{name=" + name + ", identifier=" + identifier + ", activity=" + activity
                + ", start=" + startTimeMillis + ", end=" + endTimeMillis + "}";
    }

    public static class Builder {
        private String name;
        private String identifier;
        private String activity = "unknown";
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            if (time <= 0) {
                throw new IllegalStateException("Start time should be positive.");
            }
            startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            if (time < 0) {
                throw new IllegalStateException("End time should be positive.");
            }
            endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startTimeMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (endTimeMillis != 0 && endTimeMillis < startTimeMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            return new Session(this);
        }
    }
}
