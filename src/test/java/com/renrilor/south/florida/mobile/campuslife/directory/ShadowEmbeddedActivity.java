package com.renrilor.south.florida.mobile.campuslife.directory;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device answers: a screen that an ActivityGroup embeds (LocalActivityManager:
 * the side-bar, feed and tablet homes) has that group as its parent from its creation on, the parent
 * the framework hands to Activity.attach. Robolectric's activity stand-in answers getParent() only
 * with a parent a test sets, so an embedded screen would have none. Registered for every run in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
