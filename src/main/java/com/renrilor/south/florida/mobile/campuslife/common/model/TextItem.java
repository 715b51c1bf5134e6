/*
 * Menu item of kind 18 holding a final heading and body as CharSequences.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

public class TextItem extends MenuItem2 {

    public final CharSequence heading;
    public final CharSequence body;

    public TextItem(CharSequence heading, CharSequence body) {
        this.heading = heading;
        this.body = body;
    }

    @Override
    public int getKind() {
        return 18;
    }
}
