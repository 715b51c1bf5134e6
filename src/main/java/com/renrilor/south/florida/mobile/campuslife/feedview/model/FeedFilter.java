/*
 * Mutable holder for a named filter and whether it is active.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.model;

public class FeedFilter {
    public boolean active;
    public String name;
}
