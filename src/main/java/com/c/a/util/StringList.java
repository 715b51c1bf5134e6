package com.c.a.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Growable list of strings.
 */
public class StringList {
    private final List<String> values = new ArrayList<String>();

    public void add(String value) {
        values.add(value);
    }

    /**
     * Returns the strings in the order they were added, or sorted when asked to.
     */
    public String[] toArray(boolean sorted) {
        // Sorting works on a copy, so values keeps the insertion order for later calls.
        List<String> result = new ArrayList<String>(values);
        if (sorted) {
            Collections.sort(result);
        }
        return result.toArray(new String[0]);
    }
}
