/*
 * Contract returning the plist dictionary items for a given base URL.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

import com.c.a.courses.PlistDict;

import java.util.ArrayList;

public interface ItemSource {
    ArrayList<PlistDict> getItems(String baseUrl);
}
