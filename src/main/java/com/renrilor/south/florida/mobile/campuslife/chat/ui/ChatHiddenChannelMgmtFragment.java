package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.os.Bundle;

import com.renrilor.south.florida.mobile.campuslife.chat.internal.ChatHiddenChannelMgmtPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;

/**
 * Chat settings screen listing the hidden channels; a channel switched off is shown in the channel
 * list again once the screen is left. The choices are stored when the screen pauses.
 */
public class ChatHiddenChannelMgmtFragment extends ChatSettingsListFragment {

    @Override
    protected ModuleDetailsPresenter newPresenter(Bundle arguments, ModuleSectionBuilder dataProvider,
            ChatNotifier notifier, LayoutSelector layoutSelector) {
        return new ChatHiddenChannelMgmtPresenterImpl(this, arguments, dataProvider, notifier, layoutSelector);
    }
}
