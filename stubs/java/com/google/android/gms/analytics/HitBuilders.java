// Stand-in for Google Analytics v4's HitBuilders (com.google.android.gms.analytics): builders that
// collect a hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {

        /**
         * Keys here are plain names such as hitType, category or customDimension1, whereas the
         * library's built map uses Measurement Protocol keys such as &t, &ec and &cd1.
         */
        private final Map<String, String> mParams = new HashMap<>();

        protected HitBuilder(String hitType) {
            mParams.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        protected final T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("customDimension" + index, dimension);
        }

        public T setCustomMetric(int index, float metric) {
            return set("customMetric" + index, String.valueOf(metric));
        }

        public T setNonInteraction(boolean nonInteraction) {
            return set("nonInteraction", String.valueOf(nonInteraction));
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {

        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }

        public TimingBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }
}
