package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Intent;

import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;

/**
 * On tablets, routed navigation either opens detail screens directly or sends other intents
 * through TabletHelper before normal routing.
 */
public class TabletSideBarActivity extends SideBarActivity
{

    @Override
    public void startRoutedActivity( Intent intent )
    {
        if (TabletHelper.isTablet(this)) {
            if(TabletHelper.isDetailScreen(intent))
            {
                // Detail screens skip the base routing.
                startActivity(intent);
                return;
            }
            else
            {
                intent = TabletHelper.redirectIntent(this,intent);
            }
        }
        super.startRoutedActivity( intent );
    }

    @Override
    public void showUpdatePrompt() {
        super.showUpdatePrompt();
        // The sidebar is set up again after the base prompt runs.
        TabletHelper.setSideBar(this);
    }

    @Override
    public void shouldShowUpdatePrompt() {
    }

    /**
     * Shows the module's own screen again (pendingActivityTag) once no detail page is stacked over
     * it: finish calls this after popping the last one, and a tablet detail page's release calls it
     * while that page is still on the stack, as it is being destroyed.
     */
    @Override
    public boolean reopenCurrentActivity() {
        return openScreenStack.isEmpty() && super.reopenCurrentActivity();
    }
}
