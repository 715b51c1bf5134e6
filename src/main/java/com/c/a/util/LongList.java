package com.c.a.util;

import java.util.Arrays;

/**
 * Growable list of primitive longs (epoch millis in the recurrence code).
 */
public class LongList {
    private long[] values = new long[16];
    private int size;

    public void add(long value) {
        if (size == values.length) {
            // The capacity never drops below 16, so doubling always grows it: 16, 32, 64.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public long get(int index) {
        // Only the upper bound is checked; a negative index fails on the array access itself.
        if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
        return values[index];
    }

    public void set(int index, long value) {
        if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
        values[index] = value;
    }

    public int size() {
        return size;
    }

    /** Sorts the values in ascending order. */
    public void sort() {
        Arrays.sort(values, 0, size);
    }

    /** Replaces the whole content with a copy of the given values. */
    public void setAll(long[] newValues) {
        values = Arrays.copyOf(newValues, Math.max(16, newValues.length));
        size = newValues.length;
    }

    public void removeAt(int index) {
        if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
        // Later values shift left one place; the last slot keeps a stale copy outside size.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
    }

    /** Returns a copy of the values. */
    public long[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
