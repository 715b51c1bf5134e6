/*
 * Runs the tablet directory screen, which hosts one list fragment and keeps the directory's filter
 * and contact state in static fields of PushNotificationStateStore. onCreate sets up the header
 * and works out the private flag. It builds the audience URL and fills orderedKeyValues from the
 * campus scoping fields, picks a default category, sets the filter icon and adds the fragment.
 * Selections from the popup or the filter bottom sheet write the chosen category to
 * userDisplayName and then refresh the fragment, which is always found by its tag. Contact toggles
 * change gradeSettingsByKey and save a JSON copy of it to shared preferences.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.DirectoryModule;
import com.campus.app.modules.HomeModule;
import com.ralrazo.ical.JsonSerializer;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class for managing the directory screen.
 */
public class TabletDirectoryScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, FilterListener, BackPressListener {
    /**
     * Static, so it is shared by every instance; onCreate sets it from the intent extra and then
     * lets the directory record's "private" value override it.
     */
    public static boolean isPrivate;
    private String bannerTitle;
    /**
     * Index passed to the filter bottom sheet as its preselected item. updateFilterIcon sets it
     * from the current category and onFilterSelected replaces it.
     */
    private int filterIndex;

    /**
     * Serializes the whole table to JSON and overwrites the stored contacts string. A null
     * serializer result is stored as an empty string, and apply() writes in the background without
     * reporting failure. Mode 4 is Context.MODE_MULTI_PROCESS.
     */
    public static void saveContacts(Context context, Hashtable hashtable) {
        String json = new JsonSerializer().toJson(hashtable);
        if (json == null) {
            json = "";
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("com.dub.app.vanilla.push_service", 4).edit();
        edit.putString("com.dub.app.vanilla.directory_mycontacts", json);
        edit.apply();
    }

    /**
     * The popup's items are the display-string keys of orderedKeyValues, in the map's iteration
     * order, with the current category preselected. The popup is kept in the inherited
     * progressDialog field so that onClick can dismiss it when a row is picked.
     */
    private void showFilterPopup(View view) {
        progressDialog = PopupMenu.create(this);
        List<String> filters = new ArrayList<String>();
        for (Map.Entry<String, String> filter : PushNotificationStateStore.orderedKeyValues.entrySet()) {
            filters.add(filter.getKey());
        }
        String[] filterArray = filters.toArray(new String[0]);
        progressDialog.setItems(filterArray);
        progressDialog.setSelectedItem(PushNotificationStateStore.userDisplayName);
        progressDialog.showWithOffset(view);
    }

    /**
     * Index 1 and the generic filter icon are used when no category is set. Otherwise the index is
     * looked up from the category name, and the default icon is kept when no icon exists for it;
     * in that case filterIndex still holds the looked-up id.
     */
    private void updateFilterIcon(PlistDict[] dictArray) {
        int actionbarOverflowColor = Style.getActionbarOverflowColor(this);
        LightingColorFilter colorFilter = new LightingColorFilter(actionbarOverflowColor, 0);
        ImageView filterView = (ImageView) findViewById(R.id.header_filter_view_id);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_filter_all);
        filterIndex = 1;
        if (!com.c.a.util.CommonUtils.isBlank(PushNotificationStateStore.userDisplayName)) {
            filterIndex = FilterUtilsKt.findIdByName(this, PushNotificationStateStore.userDisplayName);
            Drawable filterIcon = FilterUtilsKt.loadIcon(this, "contacts_filter_array", filterIndex);
            if (filterIcon != null) {
                drawable = filterIcon;
            }
        }
        drawable.setColorFilter(colorFilter);
        filterView.setImageDrawable(drawable);
        filterView.setOnClickListener(this);
        // The icon only shows when there is a choice to make: two scoping fields make it VISIBLE,
        // while one or zero make it GONE.
        if (dictArray.length > 1) {
            filterView.setVisibility(View.VISIBLE);
        } else {
            filterView.setVisibility(View.GONE);
        }
        filterView.setOnClickListener(this);
    }

    /**
     * Loads the stored app config only when module settings are absent, then caches the directory
     * module entry in directoryModuleRecord. Any parse or lookup failure is swallowed, which leaves
     * directoryModuleRecord unchanged and null for the caller to check.
     */
    public static void loadDirectoryConfig() {
        if (ModuleConfig.moduleSettings == null) {
            PlistDict parseConfig = ConfigLoadTask.parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));
            if (parseConfig != null) {
                try {
                    // The stored config is applied only when it holds the home module's
                    // dictionary; without it, module settings and the record stay unset.
                    if (parseConfig.getDict(HomeModule.moduleName) != null) {
                        ConfigLoadTask.applyConfig(parseConfig);
                        PlistDict findModule = ModuleConfig.findModule((PlistDict[]) null, DirectoryModule.moduleName, "DatatelDirectoryRootVC");
                        if (findModule != null) {
                            PushNotificationStateStore.directoryModuleRecord = findModule;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds the list fragment under the tag that every lookup in this class uses; changing the tag
     * here without changing them makes those lookups return null. No fragment is added when one
     * already exists under that tag.
     */
    private void addDirectoryFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("TabletDirectoryFragmentScreen") != null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        TabletDirectoryFragment tabletDirectoryFragment = new TabletDirectoryFragment();
        String fragmentTag = "TabletDirectoryFragmentScreen";
        transaction.add(R.id.container, tabletDirectoryFragment, fragmentTag);
        transaction.commit();
    }

    /**
     * Runs from runPendingLogout. It first stores a null auth password preference, then resets the
     * sidebar's activity group using the intent's "track" extra, and it only logs any exception.
     */
    private void processTrackExtra() {
        try {
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Has no body, so clicks on the header refresh view do nothing on this screen.
     */
    public void refreshScreen() {
    }

    /**
     * Reloads the list after the category changes. Nothing happens when the fragment is missing or
     * not yet attached, and any failure is only logged.
     */
    public void refreshFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String fragmentTag = "TabletDirectoryFragmentScreen";
            TabletDirectoryFragment tabletFrag = (TabletDirectoryFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (tabletFrag != null && tabletFrag.isAdded()) {
                tabletFrag.refreshDirectoryList();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onContactChanged(DirectoryResults.DirectoryEntry directoryEntry, int position) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String fragmentTag = "TabletDirectoryFragmentScreen";
            TabletDirectoryFragment tabletFrag = (TabletDirectoryFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (tabletFrag != null && tabletFrag.isAdded()) {
                if (directoryEntry != null) {
                    PushNotificationStateStore.contactToShow = directoryEntry;
                    tabletFrag.showContactSelection(position);
                } else {
                    tabletFrag.clearContactSelection(position);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void openContactDetail(String key, int position) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String fragmentTag = "TabletDirectoryFragmentScreen";
            TabletDirectoryFragment tabletFrag = (TabletDirectoryFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (tabletFrag != null && tabletFrag.isAdded()) {
                tabletFrag.showContactSelection(position);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onContactToggled(DirectoryResults.DirectoryEntry entry, int type) {
        try {
            if (entry != null && !com.c.a.util.CommonUtils.isBlank(entry.getUserName())) {
                String userName = entry.getUserName();
                if (type == 0) {
                    entry.setString("category", PushNotificationStateStore.userDisplayName);
                    PushNotificationStateStore.gradeSettingsByKey.put(userName, entry);
                    Hashtable hashtable = new Hashtable();
                    hashtable.putAll(PushNotificationStateStore.gradeSettingsByKey);
                    saveContacts(this, hashtable);
                } else if (type == 1) {
                    PushNotificationStateStore.gradeSettingsByKey.remove(userName);
                    Hashtable hashtable = new Hashtable();
                    hashtable.putAll(PushNotificationStateStore.gradeSettingsByKey);
                    saveContacts(this, hashtable);
                }
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            String fragmentTag = "TabletDirectoryFragmentScreen";
            TabletDirectoryFragment tabletFrag = (TabletDirectoryFragment) fragmentManager.findFragmentByTag(fragmentTag);
            if (tabletFrag != null && tabletFrag.isAdded()) {
                tabletFrag.selectDirectoryItem(1);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Opens the contacts filter sheet with index preselected; the choice comes back through
     * onFilterSelected.
     */
    public void showFilterDialog(int index) {
        FilterBottomSheet bottomSheet = FilterBottomSheet.create(this, "contacts_filter_array", index);
        bottomSheet.setFilterListener(this);
        bottomSheet.show();
    }

    @Override
    public void onFilterSelected(int id, String name) {
        filterIndex = id;
        PushNotificationStateStore.userDisplayName = "";
        if (!com.c.a.util.CommonUtils.isBlank(name)) {
            PushNotificationStateStore.userDisplayName = name;
        }
        refreshFragment();
        Drawable icon = FilterUtilsKt.loadIcon(this, "contacts_filter_array", filterIndex);
        if (icon != null) {
            setTintedIcon(R.id.header_filter_view_id, icon);
        }
    }

    @Override
    public void runPendingLogout() {
        processTrackExtra();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.header_filter_view_id:
                showFilterDialog(filterIndex);
                break;
            case R.id.header_optional_view_id:
                showFilterPopup(v);
                break;
            case R.id.header_refresh_view_id:
                refreshScreen();
                break;
            // A popup row's tag is taken as the category string. The popup is dismissed and the
            // keyboard hidden before the list is refreshed with the new category.
            case R.id.popup_list_item_id:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                hideKeyboard();
                String category = (String) v.getTag();
                PushNotificationStateStore.userDisplayName = category;
                refreshFragment();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_directory);
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = bannerTitle == null ? getString(R.string.directory) : bannerTitle;
        if (shouldUseCompactLayout()) {
            setupHeader(bannerTitle, this);
        } else {
            setupActionHeader(bannerTitle, getString(R.string.home), this);
        }
        setHeaderButtonsVisible(false, false, false);
        if (accessibilityEnabled) {
            View optionalView = findViewById(R.id.header_optional_view_id);
            String contentDescription = getString(R.string.talkback_global_filter_button_string);
            optionalView.setContentDescription(contentDescription);
        }
        // These two labels are published through shared static fields rather than passed to the
        // fragment.
        PushNotificationStateStore.lastErrorMessage = getString(R.string.directory_advisor_label);
        PushNotificationStateStore.lastActionLabel = getString(R.string.directory_primary_advisor_label);
        isPrivate = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        // The campus resource settings must be present; their "url" plus "/audience/" becomes the
        // shared userIdentity, so a url of "u" gives "u/audience/".
        PlistDict settings = ModuleConfig.campusSettings.getResource();
        StringBuilder sb = new StringBuilder();
        sb.append(settings.getString("url"));
        sb.append("/audience/");
        PushNotificationStateStore.userIdentity = sb.toString();
        // The stored config is parsed only when no directory record is cached yet. A record that
        // exists afterwards then decides isPrivate, and only the exact string "true" makes it
        // private.
        if (PushNotificationStateStore.directoryModuleRecord == null) {
            loadDirectoryConfig();
        }
        if (PushNotificationStateStore.directoryModuleRecord != null) {
            isPrivate = "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
        }
        PropertyStore.getInstance().getProperty("com.dub.app.directory_search_text");
        PropertyStore.getInstance().getProperty("com.dub.app.directory_search_scoping_field");
        // "scopingFields" is read first and "Items" second. The optional header view is hidden
        // only when both are missing, and an empty array is then used so the loop and the length
        // checks below still work.
        PlistDict[] scopingFields = settings.getDictArray("scopingFields");
        if (scopingFields == null) {
            scopingFields = settings.getDictArray("Items");
            if (scopingFields == null) {
                findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
            }
        }
        if (scopingFields == null) {
            scopingFields = new PlistDict[0];
        }
        // Each display string maps to its key. A repeated display string overwrites the earlier
        // key, so only one popup item appears for it.
        for (PlistDict dict : scopingFields) {
            String displayString = dict.getString("displayString");
            String key = dict.getString("key");
            PushNotificationStateStore.orderedKeyValues.put(displayString, key);
        }
        // The first field's display string becomes the default category only when none is set yet,
        // so a category from an earlier visit is kept. With no fields the default is the empty
        // string.
        if (PushNotificationStateStore.userDisplayName == null) {
            String name = scopingFields.length > 0 ? scopingFields[0].getString("displayString") : "";
            PushNotificationStateStore.userDisplayName = name;
        }
        updateFilterIcon(scopingFields);
        addDirectoryFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds eventObject) {
        IntentHelper.unregisterActivity(this);
        int index = eventObject.index;
        int[] ids = eventObject.ids;
        onRequestPermissionsResult(index, new String[0], ids);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldUseCompactLayout()) {
            focusViewId = R.id.sidebar_header_button_left_id;
        }
        focusDelaySeconds = 4;
    }
}
