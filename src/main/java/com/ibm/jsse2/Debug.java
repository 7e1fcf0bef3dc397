/*
 * Reads javax.net.debug on every call and reports whether an option is on. getInstance turns that
 * answer into an instance or null, so a null result means tracing is off for that option.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The debug trace, switched on by the system property javax.net.debug: a
 * list of options, such as "all", separated by commas, colons or spaces.
 */
final class Debug {

    private Debug() {
    }

    /**
     * Returns an instance when javax.net.debug names the option or "all",
     * else null.
     */
    static Debug getInstance(String option) {
        // The property is read again on each call, so later changes to it take effect.
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Returns whether javax.net.debug names the option or "all".
     */
    static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug");
        if (value == null) {
            return false;
        }
        // Lower-cased and split on runs of whitespace, commas and colons, e.g. "SSL:Record,all"
        // gives ssl, record, all. Matching is by whole entry, so "rec" does not match "record".
        List<String> options = Arrays.asList(value.toLowerCase(Locale.ENGLISH).split("[\\s,:]+"));
        return options.contains("all") || options.contains(option.toLowerCase(Locale.ENGLISH));
    }
}
