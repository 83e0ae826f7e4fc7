package org.talleto.activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Attributes of the activity that the current thread performs, read when its metrics are reported.
 * Values are kept per thread, in lower case; the code that starts a unit of work on a pooled thread
 * calls {@link #clear()} when it ends.
 */
public final class CurrentActivity {

    private static final ThreadLocal<Map<String, String>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /**
     * The kind of work, for example "download" or "upload".
     */
    public static final Attribute GROUP = new Attribute("group");

    /**
     * The package type the work is for, for example "npm".
     */
    public static final Attribute PACKAGE = new Attribute("package");

    private CurrentActivity() {
    }

    /**
     * @return a snapshot of the attributes of the current thread
     */
    public static ActivityContext context() {
        return new ActivityContext(GROUP.get(), PACKAGE.get());
    }

    /**
     * Removes every attribute of the current thread.
     */
    public static void clear() {
        VALUES.remove();
    }

    /**
     * One attribute of the current activity.
     */
    public static final class Attribute {
        private final String name;

        private Attribute(String name) {
            this.name = name;
        }

        /**
         * Sets the value (its string form in lower case); null removes it.
         */
        public void put(Object value) {
            if (value == null) {
                VALUES.get().remove(name);
            } else {
                VALUES.get().put(name, String.valueOf(value).toLowerCase(Locale.ROOT));
            }
        }

        /**
         * Sets the value only when none is set yet.
         */
        public void putIfEmpty(Object value) {
            if (get() == null) {
                put(value);
            }
        }

        /**
         * @return the value, or null when none is set
         */
        public String get() {
            return VALUES.get().get(name);
        }
    }
}
