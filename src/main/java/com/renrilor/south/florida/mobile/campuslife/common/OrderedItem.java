/*
 * Marker for items ordered against any other OrderedItem.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

public interface OrderedItem extends Comparable<OrderedItem> {
}
