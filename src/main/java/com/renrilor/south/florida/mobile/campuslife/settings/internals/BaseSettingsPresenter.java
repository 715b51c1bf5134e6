/*
 * Shared base for the phone and tablet settings presenters. It keeps the id of the last selected
 * settings row across state saves and reads the configured institution name and home-label text
 * that subclasses place in their menus. It also raises a yes/no logout dialog whose positive
 * button posts a LogoutEvent on the default EventBus. Clicks on the two header/back ids go through
 * the subclass's isValid() first, so a subclass that handles back navigation itself keeps the
 * click from reaching the view.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.internals;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.LogoutEvent;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsPresenter;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsView;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseSettingsPresenter extends BasePresenter implements SettingsPresenter {

    protected final SettingsView view;
    protected Context context;

    /**
     * Id of the last selected row. It is package-private so subclasses set it in onSelected and
     * read it in onStart to re-mark the selection. It is 0 before any restore, and restoreState
     * sets it to -1 when the key is absent; both values fail the subclasses' selectedId > 0 check.
     */
    int selectedId;

    @Override
    public void saveState(Bundle outState) {
        outState.putInt("SELECTED_ID", selectedId);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        selectedId = savedInstanceState.getInt("SELECTED_ID", -1);
    }

    BaseSettingsPresenter(SettingsView view, Context context){
        this.view = view;
        this.context = context;
    }

    /**
     * True when the config_name property is neither null nor empty; subclasses add the institution
     * row only when this holds.
     */
    boolean hasConfigName(){
        return !TextUtils.isEmpty(PropertyStore.getInstance()
                .getProperty("com.dub.app.config_name"));
    }

    String getConfigDisplayName(){
        return Util.getInstitutionName(PropertyStore.getInstance()
                .getProperty("com.dub.app.config_name"));
    }

    /**
     * Uses the module setting changeHomeTextLabel when it is non-empty, otherwise the
     * institutions_title string resource.
     */
    String getHomeTextLabel(){
        String label = ModuleConfig.moduleSettings.getResource().getString("changeHomeTextLabel");

        return TextUtils.isEmpty(label)
                ? context.getString(R.string.institutions_title)
                : label;
    }

    void showLogoutDialog() {
        DialogFactory.createTitledDialog(context,
                context.getString(R.string.logout_warning_msg),
                context.getString(R.string.yes),
                context.getString(R.string.no),
                (dialog, which) -> {
                    // Only the positive button acts; the negative button falls out of the switch
                    // and does nothing here.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            EventBus.getDefault().post(new LogoutEvent());
                            break;
                    }
                },
                context.getString(R.string.logout)).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                // falls through to the view only when the presenter did not handle the back navigation
                if(isValid()){
                    break;
                }
            default:
                this.view.onClick(view);
        }
    }
}
