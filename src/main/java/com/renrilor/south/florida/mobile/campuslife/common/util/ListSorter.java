/*
 * Sorts a list in place, by natural order or by a given comparator. A
 * ConcurrentModificationException is caught and only printed, so callers never see it, while other
 * exceptions, such as ClassCastException, still propagate.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ListSorter {

    public static <T extends Comparable<? super T>> void sortNatural(List<T> rows) {
        try {
            Collections.sort(rows);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    public static <T> void sortWith(List<T> rows, Comparator<? super T> comparator) {
        try {
            Collections.sort(rows, comparator);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
