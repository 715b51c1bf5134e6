package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.v4.app.Fragment;

import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailAddPromptFragment;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailListFragment;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailProviderFragment;
import com.renrilor.south.florida.mobile.campuslife.email.ui.EmailPushFragment;

/**
 * This class chooses the appropriate fragment based on an ordered series of
 * stateful checks.
 */
public class FragmentSelector {

    /**
     * The last fragment chosen; null until selectFragment runs.
     */
    private Fragment fragment;
    private boolean addPromptShown;


    //
    // Accessors
    //


    public Fragment getFragment() {
        return fragment;
    }


    //
    // Choosers
    //

    /**
     * Selects the correct fragment from an ordered series of checks.  The
     * fragment is stored in this class and returned.
     *
     * @return The fragment chosen when the method is called.
     */
    public Fragment selectFragment() {

        // With an API key, show the push setup until a push setting exists,
        // then the message list.
        if (ApiKeyUtils.hasApiKey()) {
            // Push setup comes before the list, so the list is shown only once a push setting
            // exists.
            if (!PushStore.hasPushSetting()) {
                fragment = new EmailPushFragment();
            }
            else {
                fragment = new EmailListFragment();
            }
        }

        // handle "add email" initial start
        //
        else if (!addPromptShown) {
            // The add prompt is shown only once per selector; later calls without a key go to the
            // provider screen.
            fragment = new EmailAddPromptFragment();

            addPromptShown = true;
        }

        else {
            // Reached on every call after the first without an API key.
            fragment = new EmailProviderFragment();
        }
        // Each call builds a new fragment instance, even when the same kind is chosen.
        return fragment;
    }

}
