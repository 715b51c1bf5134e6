/*
 * Renders a SettingsItem row and keeps a single selection across rows through the default
 * EventBus. bindItem fills the label, subtitle and arrow and registers the holder as a subscriber;
 * clearData unregisters it, so the two calls must alternate. A click, or binding an item already
 * marked selected, posts a SelectionEvent that makes every other registered holder deselect its
 * row and item. A click then also posts the item itself for whoever handles the choice.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.b;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * SettingsItem renderer
 * View lookup is done in the constructor; eventBus subscription happens in bindItem
 */

public class SettingsChildViewHolder extends BaseViewHolder<SettingsItem> implements View.OnClickListener {

    EventBus eventBus = EventBus.getDefault();
    public TextView childLabel;
    public TextView textLabel;
    public SettingsItem item;
    private final ImageView arrowView;

    public SettingsChildViewHolder(View itemView) {
        super(itemView);
        childLabel = (TextView) itemView.findViewById(R.id.module_management_child_label);
        textLabel = (TextView) itemView.findViewById(R.id.module_management_text_label);
        textLabel.setVisibility(View.GONE);
        arrowView = (ImageView) itemView.findViewById(R.id.module_management_right_arrow);
        ThemeTint.tintImage(arrowView);
    }

    private void postItem() {
        eventBus.post(item);
    }

    private void postSelectionEvent() {
        // Double-brace initialization creates an anonymous subclass of SelectionEvent. EventBus
        // still delivers it to onDisable, because event inheritance is on by default.
        eventBus.post(new SelectionEvent() {{
            this.source = itemView;
        }});
    }

    private void selectItem() {
        item.selected = true;
        itemView.setSelected(true);
        postSelectionEvent();
    }

    @Override
    public void bindItem(final SettingsItem item) {
        this.item = item;
        // A positive resource id takes priority; the default of -1 falls back to the plain label
        // string.
        if (item.labelResId > 0) {
            childLabel.setText(item.labelResId);
        } else {
            childLabel.setText(item.label);
        }
        itemView.setOnClickListener(this);
        if(item.selected) {
            selectItem();
        }
        // The subtitle view stays hidden when there is no subtitle, because the constructor and
        // clearData both reset it to GONE.
        if(item.subtitle!=null) {
            textLabel.setText(item.subtitle);
            textLabel.setVisibility(View.VISIBLE);
        }
        arrowView.setVisibility(!item.arrowVisible ? View.INVISIBLE : View.VISIBLE);
        // Registration comes last, after any selection event posted above, so the holder does not
        // receive its own event during bind.
        eventBus.register(this);
    }

    @Override
    public void onClick(final View v) {
        // Selection runs first. The SelectionEvent is delivered synchronously, so other rows are
        // already cleared when the item is posted.
        selectItem();
        postItem();
    }

    // deselect every other item when one gets selected
    @Subscribe
    public void onDisable(final SelectionEvent event) {
        // Compares by reference. Clears both the view state and the model's selected flag.
        if(event.source != itemView) {
            itemView.setSelected(false);
            item.selected = false;
        }
    }

    @Override
    public void clearData() {
        itemView.setOnClickListener(null);
        item = null;
        textLabel.setVisibility(View.GONE);
        eventBus.unregister(this);
    }

    /**
     * Carries the clicked row's view, which onDisable compares against each holder's own itemView.
     */
    public static class SelectionEvent {
        View source;
    }
}
