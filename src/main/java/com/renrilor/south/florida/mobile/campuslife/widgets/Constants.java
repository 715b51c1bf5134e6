/*
 * Holds a package-private, mutable default spacing value of 5, stored as a float.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

public class Constants {
    static float defaultSpacing = 5;
}
