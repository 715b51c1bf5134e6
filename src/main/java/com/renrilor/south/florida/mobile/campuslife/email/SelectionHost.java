package com.renrilor.south.florida.mobile.campuslife.email;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;

/**
 * Host of the email fragments: a child reports through setRefreshing that its screen is done, and
 * reaches the tab strip through getActionHost.
 */
public interface SelectionHost {

    /**
     * Called by a child screen when it is finished; refreshing asks the host to reload.
     */
    void setRefreshing(boolean refreshing);

    /**
     * @return the tab strip the email screens live in, or null when there is none.
     */
    TabView getActionHost();
}
