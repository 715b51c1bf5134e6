package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Labels for notification action codes: the "noti_{code}_action_label" string of the code (e.g.
 * "an" gives "New Announcement"), or the notice label for codes without one.
 */
public class ActionLabelLookup implements ActionLabelResolver {

    private final Context context;

    public ActionLabelLookup(Context context) {
        this.context = context;
    }

    /**
     * @return the label of the action code, used as a header or detail title.
     */
    public String getActionLabelText(String action) {
        int resId = 0;
        if (action != null) {
            // getIdentifier gives 0 when no string has this name. Lowercasing lets "AN" and "an"
            // find the same string.
            resId = context.getResources().getIdentifier("noti_" + action.toLowerCase() + "_action_label", "string", context.getPackageName());
        }
        // A null action or an unknown code falls back to the notice label, so id 0 is never passed
        // to getString.
        return context.getString(resId != 0 ? resId : R.string.noti_n_action_label);
    }

    /**
     * @return the category label of a feed row, the same label as getActionLabelText.
     */
    public String getActionLabel(String category) {
        return getActionLabelText(category);
    }

    /**
     * Course resources get their section name (announcements, assignment, grades, discussions);
     * anything else the action label.
     */
    @Override
    public String getLabel(String resourceType) {
        // The literal is the receiver, so a null type does not throw here. It falls through to
        // getActionLabelText and gets the notice label.
        if ("an".equalsIgnoreCase(resourceType)) {
            return context.getString(R.string.announcements);
        } else if ("as".equalsIgnoreCase(resourceType)) {
            return context.getString(R.string.view_assignment);
        } else if ("g".equalsIgnoreCase(resourceType)) {
            return context.getString(R.string.grades);
        } else if ("di".equalsIgnoreCase(resourceType) || "dr".equalsIgnoreCase(resourceType)) {
            return context.getString(R.string.discussions);
        }
        return getActionLabelText(resourceType);
    }
}
