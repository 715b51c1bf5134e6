package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.os.Bundle;

import com.renrilor.south.florida.mobile.campuslife.chat.internal.ChatBlockedMembersMgmtPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;

/**
 * Chat settings screen listing the channels of the last channel list load (ChannelListCache) for
 * the blocked-members settings. The choices are stored when the screen pauses.
 */
public class ChatBlockedMembersMgmtFragment extends ChatSettingsListFragment {

    @Override
    protected ModuleDetailsPresenter newPresenter(Bundle arguments, ModuleSectionBuilder dataProvider,
            ChatNotifier notifier, LayoutSelector layoutSelector) {
        return new ChatBlockedMembersMgmtPresenterImpl(this, arguments, dataProvider, notifier, layoutSelector);
    }
}
