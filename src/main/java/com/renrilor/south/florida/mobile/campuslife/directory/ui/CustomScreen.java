/*
 * Declares a screen type with no members of its own, so all behavior comes from FragmentActivity.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

public class CustomScreen extends FragmentActivity {}
