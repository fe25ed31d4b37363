/*
 * Fans analytics calls out to a fixed set of sinks through one lazily created shared instance.
 * Callers fill an EventBuilder or ViewActionEvent, whose send passes the name and property map to
 * track, which hands them to each sink in turn; start and setSuperProperty are forwarded the same
 * way. The forwarding methods are synchronized on the instance, so concurrent callers reach the
 * sinks one at a time.
 */
package com.norlato.analytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AnalyticsManager {

    private final Set<AnalyticsSink> sinks;
    private static long flushDeadlineNanos = 0;

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialization guarantees a single instance
         * even if threads race to that call.
         */
        public static AnalyticsManager instance = new AnalyticsManager();
    }

    //The local singleton instance.
    public static AnalyticsManager getInstance() {
        return InstanceHolder.instance;
    }

    private AnalyticsManager() {
        // A HashSet fixes no order, so sinks must not rely on being called before one another.
        sinks = new HashSet<>();
        sinks.add(new NorlaToSink());
        sinks.add(new GoogleAnalyticsSink());
    }

    public synchronized void start() {
        for (AnalyticsSink sink : sinks) {
            sink.start();
        }
    }

    public synchronized void track(String name) {
        // The empty map is immutable, so sinks must only read it.
        track(name, Collections.<String, String>emptyMap());
    }

    public synchronized void track(String name, Map<String, String> properties) {
        for (AnalyticsSink sink : sinks) {
            sink.track(name, properties);
        }
    }

    public synchronized void setSuperProperty(String name, String value) {
        for (AnalyticsSink sink : sinks) {
            sink.setSuperProperty(name, value);
        }
    }

    private static void markSent(String name) {
    }

    public static class EventBuilder {
        private final String name;
        private final Map<String, String> properties = new HashMap<>();

        public EventBuilder(String name) {
            this.name = name;
        }

        public EventBuilder put(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public EventBuilder put(String key, boolean value) {
            properties.put(key, String.valueOf(value));
            return this;
        }

        public void send() {
            // Events are forwarded only while System.nanoTime() exceeds flushDeadlineNanos;
            // otherwise send drops them without any message.
            if(System.nanoTime() > flushDeadlineNanos) {
                // The builder's own map is handed over without a copy. NorlaToSink reads it later
                // on its handler thread, so calling put after send can still change the recorded
                // event.
                AnalyticsManager.getInstance().track(name, properties);
                markSent(name);
            }
        }
    }

    public static class ViewActionEvent extends EventBuilder {

        public ViewActionEvent(String name) {
            super(name);
            // Splits on hyphens: "home-button-tap" gives view home, element button and action tap;
            // "home-open" gives a view and an action; "home" gives just the view. Parts past the
            // third are ignored.
            String[] vea = name.split("-");

            if (vea.length > 0) {
                put("view", vea[0].trim());
                if (vea.length > 2) {
                    put("element", vea[1].trim());
                    put("action", vea[2].trim());
                } else if (vea.length > 1) {
                    put("action", vea[1].trim());
                }
            }
        }
    }

}
