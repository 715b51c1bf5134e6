/*
 * Holds a single mutable String title set by its constructor.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class TitleHolder {
    public String title;

    public TitleHolder(String title) {
        this.title = title;
    }
}
