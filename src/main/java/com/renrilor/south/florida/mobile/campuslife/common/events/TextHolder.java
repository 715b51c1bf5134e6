/*
 * Holds one mutable String; the no-argument constructor leaves text null until assigned.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class TextHolder {
    public String text;

    public TextHolder() {
    }

    public TextHolder(String text) {
        this.text = text;
    }
}
