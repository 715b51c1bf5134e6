/*
 * Shows a module-management detail screen whose header title comes from the intent extra stored
 * under TITLE_KEY, with a back button labelled Settings. The header, cancel and confirm buttons
 * close it through the overridden finish, which also runs the back transition animation. A tap on
 * the tablet modal frame calls super.finish instead.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ModuleManagementDetailScreen extends AbstractScreen  implements View.OnClickListener {

    /**
     * The key is the canonical class name with "TITLE_KEY" appended and no separator. Callers must
     * put the title under this exact key, or the header title is null.
     */
    public static final String TITLE_KEY = ModuleManagementDetailScreen.class.getCanonicalName()+"TITLE_KEY";

    @Override
    public void finish() {
        super.finish();
        // The animation runs right after the activity is marked as finishing, for every close that
        // goes through this method.
        animateBackTransition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        	case  R.id.header_button_left_id:
        	case  R.id.action_header_navigation_id:
        	case  R.id.module_mgm_cancel_button_id:
        	case  R.id.module_mgm_yes_button_id:
        		finish();
        		break;
        	// Closes without the cleanup done in finish()
        	case  R.id.tablet_modal_frame:
        		super.finish();
        		break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets pageTitle, which the superclass holds for this screen, before the layout is built.
        pageTitle = "Module Management Detail";
        
        setContentView(R.layout.screen_module_magement_detail);
        Intent intent = getIntent();
        String headerTitle = intent.getStringExtra(ModuleManagementDetailScreen.TITLE_KEY);
        String historyButtonTitle = getString(R.string.settings);
        setupActionHeader(headerTitle, historyButtonTitle, this);
    }
}
