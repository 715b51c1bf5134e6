/*
 * Declares one method through which an implementer supplies a string label.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

public interface ContentRefreshable {
    public String getLabel();
}
