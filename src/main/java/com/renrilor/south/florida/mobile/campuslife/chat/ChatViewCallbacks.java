package com.renrilor.south.florida.mobile.campuslife.chat;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;

/**
 * What the chat fragments ask of the activity hosting them (DubChannelActivity on phones,
 * TabletDubChannelScreen on tablets).
 */
public interface ChatViewCallbacks {
    /** The fragment's back handling, asked first on a back press; null removes it. */
    void setBackHandler(DubChannelActivity.BackPressInterceptor backPressInterceptor);

    /** Shows the text as the screen title. */
    void showMessage(String text);

    /** Shows or hides the progress dialog. */
    void setLoading(boolean isLoading);

    void setActionButton(boolean visible, int buttonTitleResId, View.OnClickListener onClickListener);

    /** Opens the channel next to the list (tablets). */
    void showChannel(ChatItem channel);

    /** The channel url a deep link asked for, handed out once. */
    String consumeChannelUrl();

    /** Restores the screen's own title and header. */
    void refreshView();
}
