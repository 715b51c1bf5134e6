/*
 * Groups a String label and a boolean; both start as null and false.
 */
package com.renrilor.south.florida.mobile.campuslife.common.events;

public class ToggleState {
    public String label;
    public boolean enabled;
}
