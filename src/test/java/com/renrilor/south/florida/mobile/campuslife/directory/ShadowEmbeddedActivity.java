package com.renrilor.south.florida.mobile.campuslife.directory;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device answers: a screen that an ActivityGroup embeds (LocalActivityManager:
 * the side-bar, feed and tablet homes) has that group as its parent from its creation on, the parent
 * the framework hands to Activity.attach, and its finish() hands it to that parent
 * (finishFromChild), as Activity.finish does. Robolectric's activity stand-in answers getParent()
 * only with a parent a test sets and only marks a finished screen finished, so an embedded screen
 * would have no parent and its home would never learn it closed. Registered for every run in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        // A parent a test sets wins. Otherwise this is the group that Activity.attach stored in
        // mParent.
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected void finish() {
        // mParent is read directly, so only a real embedding group, never a test-set parent, takes
        // over finish.
        Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
        if (parent != null) {
            // The child is not marked finished here; the group decides, as on a device.
            parent.finishFromChild(realActivity);
        } else {
            // A screen with no group finishes as Robolectric finishes any activity.
            super.finish();
        }
    }

    /**
     * The homes themselves (ActivityGroups): Robolectric's own ActivityGroup stand-in is no
     * ShadowEmbeddedActivity, so a home's own finish() (super.finish() in SideBarActivity) could not
     * run through the methods above; with this one it finishes the home as on a device.
     */
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowEmbeddedActivity {
    }
}
