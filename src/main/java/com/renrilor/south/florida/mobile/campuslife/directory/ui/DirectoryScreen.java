/*
 * Hosts a two-tab contacts directory, with an all-contacts tab and a saved-contacts tab, served by
 * a ViewPager whose adapter keeps one fragment per tab title. onCreate reads the campus module
 * config into shared static fields on PushNotificationStateStore (search base URL, privacy flag,
 * scoping field names and keys, current filter name), then builds the header buttons, the pager
 * and the search field. The editor action, filter sheet, contact toggles and resume all lead into
 * runSearch, which sends the same trimmed, lowercased query and the current filter to each tab's
 * fragment. Saved contacts live in a shared in-memory map that getContactCache fills from
 * SharedPreferences JSON, and saveMyContacts rewrites all of it after each add or remove.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.ralrazo.ical.JsonParser;
import com.ralrazo.ical.JsonSerializer;
import com.campus.app.modules.DirectoryModule;
import com.campus.app.modules.HomeModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.ContactListFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Main screen for displaying the Directory list of contacts
 */
public class DirectoryScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, FilterListener, BackPressListener {

    /**
     * Prefix for the search field hint; onCreate replaces it with the localized string plus a
     * trailing space before any hint is set.
     */
    private static String searchPrefix = "Search ";
    /**
     * Assigned in onCreate; the cancel button in onClick and onFilterSelected use it, so they rely
     * on onCreate having run.
     */
    private EditText searchField;

    /**
     * Static flag passed to every tab search; onCreate sets it from the intent extra, then the
     * directory module's "private" entry overrides it when that module record exists.
     */
    public static boolean isPrivate;

    /**
     * Fills the shared saved-contacts map from storage only while the map is empty, so once it
     * holds entries, later calls return it without rereading storage. If storage holds nothing,
     * each call reads it again.
     */
    public static Map<String, DirectoryResults.DirectoryEntry> getContactCache(Context context) {

        if (PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
            Hashtable presetContactsTable = readStoredContacts(context);
            if (presetContactsTable != null) {
                for (Object i : presetContactsTable.keySet()) {
                    // Entries whose value is null are skipped; each key is cast to String and used
                    // as the contact's map key.
                    Hashtable contactTable = (Hashtable) presetContactsTable.get(i);
                    if (contactTable != null) {
                        DirectoryResults.DirectoryEntry newContact = new DirectoryResults.DirectoryEntry(contactTable);
                        PushNotificationStateStore.gradeSettingsByKey.put((String) i, newContact);
                    }
                }
            }
        }

        // Returns the shared map itself, not a copy, so callers that change it change the state
        // that onContactToggled saves.
        return PushNotificationStateStore.gradeSettingsByKey;
    }

    /**
     * Sets the given contacts to persisted storage
     */
    public static void saveMyContacts(Context myContext, Hashtable allMyContactsFromAllTabs) {

        // The whole table is written under one key each time, replacing what was stored; a null
        // serializer result is stored as an empty string, which readStoredContacts treats as blank
        // and turns into an empty table.
        JsonSerializer jsonWriter = new JsonSerializer();
        String stringified = jsonWriter.serialize(allMyContactsFromAllTabs);
        if (stringified == null) {
            stringified = "";
        }

        // Uses the same preferences file and key as readStoredContacts; both must change together
        // or saved contacts will not load back.
        SharedPreferences sharedPref = myContext.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("com.dub.app.vanilla.directory_mycontacts", stringified);
        // apply() commits to memory at once and writes to disk in the background, so a read right
        // after this sees the new value.
        editor.apply();
    }


    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * Pager adapter with exactly two pages. Titles are resolved with getString when the adapter is
     * built, and each fragment is cached under its title so that getItem hands back the same
     * fragment on later calls.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * The titles double as cache keys, so the two tab titles must differ for each tab to keep
         * its own fragment.
         */
        private final String[] pageTitles = new String[] {getString(R.string.directory_all_contacts), getString(R.string.directory_my_contacts)};

        private LinkedHashMap<String, Fragment> fragmentCache;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new LinkedHashMap<>();
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return a restored fragment instead of calling getItem;
            // recording whatever it returns keeps runSearch aimed at the fragment actually on
            // screen, for example after the activity is recreated.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(pageTitles[position], fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // A newly created fragment receives the current search text as its "query" argument;
            // the text is passed raw, not trimmed or lowercased.
            String query = ((EditText) findViewById(R.id.directory_search_id)).getText().toString();

            switch (position) {
                // Positions outside 0 and 1 yield null; getCount limits the pager to those two.
                default:
                    return null;

                case 0:
                    // A cached fragment is returned directly, so the arguments below are set only
                    // once, when the fragment is first created.
                    if (fragmentCache.containsKey(pageTitles[0])){
                        return fragmentCache.get(pageTitles[0]);
                    } else {
                        fragment = new DirectoryFragment();

                        Bundle args = new Bundle();
                        args.putInt("position", position);
                        args.putString("query", query);
                        fragment.setArguments(args);

                        fragmentCache.put(pageTitles[0], fragment);
                    }
                    break;

                case 1:
                    if (fragmentCache.containsKey(pageTitles[1])){
                        return fragmentCache.get(pageTitles[1]);
                    } else {
                        fragment = new MyContactsDirectoryFragment();

                        Bundle args = new Bundle();
                        args.putInt("position", position);
                        args.putString("query", query);
                        fragment.setArguments(args);

                        fragmentCache.put(pageTitles[1], fragment);
                    }
                    break;
            }

            return fragment;
        }
    }


    /**
     * Created in onCreate; while it is null, runSearch, showFilterDialog and the filter button do
     * nothing.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Index of the selected filter in the filter array, preselected when the filter sheet opens.
     */
    private int filterIndex;

    /**
     * Runs a search on every tab with the given query
     * @param query
     */
    private void runSearch(String query) {
        try {
            if (pagerAdapter != null) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // getItem returns the cached fragment or creates one, so a tab not yet shown
                    // still gets searched. The cast assumes both tab fragments are
                    // ContactListFragment; an exception inside the loop is caught below and stops
                    // the remaining tabs.
                    ContactListFragment frag = (ContactListFragment)pagerAdapter.getItem(i);
                    // The query is trimmed and lowercased here even if the caller already did so;
                    // a null query throws and is caught below.
                    frag.search(PushNotificationStateStore.userIdentity, query.trim().toLowerCase(), PushNotificationStateStore.userDisplayName,  1, isPrivate);
                }
                // The keyboard is hidden only after every tab has been given the search.
                hideKeyboardFromTabs();
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setupHeaderButtons(PlistDict[] queryFields) {
        // LightingColorFilter(color, 0) multiplies each channel by the given color and adds
        // nothing, so a white icon takes on the action bar overflow color.
        int color = Style.getActionbarOverflowColor(this);
        LightingColorFilter filter = new LightingColorFilter(color, 0);

        //The Filter Drawable Button
        ImageView imageView = (ImageView) findViewById(R.id.header_filter_view_id);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_filter_all);
        // With no filter name set, the generic icon and index 1 are used. With a name set, the
        // index is looked up by name; if no icon loads for it, the generic icon stays but the
        // looked-up index is still kept.
        filterIndex = 1;

        if (!CommonUtils.isBlank(PushNotificationStateStore.userDisplayName)) {
            filterIndex = FilterUtilsKt.findIdByName(this, PushNotificationStateStore.userDisplayName);
            Drawable newDrawable = FilterUtilsKt.loadIcon(this, "contacts_filter_array", filterIndex);
            if (newDrawable != null) drawable = newDrawable;
        }
        drawable.setColorFilter(filter);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(this);
        // The filter button shows only when there are at least two scoping fields; with zero or
        // one there is nothing to choose between.
        if (queryFields.length > 1) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Multiplying by black sets every color channel to zero and keeps alpha, so the clear icon
        // draws black whatever its source color.
        LightingColorFilter cancelIconFilter = new LightingColorFilter(Color.BLACK, 0);
        ImageView cancelImage = (ImageView) findViewById(R.id.directory_cancel_search_button);
        Drawable cancelDrawable = getResources().getDrawable(R.drawable.ic_action_clear);
        cancelDrawable.setColorFilter(cancelIconFilter);
        cancelImage.setImageDrawable(cancelDrawable);

        cancelImage.setOnClickListener(this);
    }

    private static Hashtable readStoredContacts(Context myContext) {

        // Returns a non-null table in every case. A missing or blank value, or JSON that does not
        // parse to a Hashtable, yields an empty table.
        Hashtable contactTable = null;
        JsonParser jsonParser = new JsonParser();

        SharedPreferences sharedPref = myContext.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        String storedContacts = sharedPref.getString("com.dub.app.vanilla.directory_mycontacts", null);

        if (!CommonUtils.isBlank(storedContacts)) {
            Object jsonObject = jsonParser.parse(storedContacts);

            if (jsonObject instanceof Hashtable) {
                contactTable = (Hashtable) jsonObject;
            }
        }

        //Just in case the stored contacts could not be turned into a hashtable, at least return a valid entry
        if (contactTable == null) {
            contactTable = new Hashtable();
        }

        return contactTable;
    }

    /**
    * Hides the search bar and clears the search if it is shown; otherwise shows it with the last search text,
    * optionally bringing up the onscreen keyboard
    */
    private void toggleSearchBar(boolean pushKeyboard) {

        // The container's current visibility decides the direction: when visible, the bar is
        // hidden and cleared; otherwise it is shown.
        View searchContainer = findViewById(R.id.directory_search_container_id);
        EditText searchField = (EditText) findViewById(R.id.directory_search_id);

        if (searchContainer.getVisibility() == View.VISIBLE) {

            searchContainer.setVisibility(View.GONE);
            // Clearing the field and running an empty query returns both tabs to unfiltered
            // results. The stored search text is not touched here, so the next show brings it back
            // unless the cancel button cleared it.
            searchField.getText().clear();
            hideKeyboard();

            String query = "";
            runSearch(query);
            setHeaderButtonsVisible(false, false, true);
        } else {

            // The stored text is copied into the field only when it is not blank, so an empty
            // stored value leaves the field's current text.
            String oldContent = PropertyStore.getInstance().getProperty("com.dub.app.directory_search_text");

            searchContainer.setVisibility(View.VISIBLE);
            setHeaderButtonsVisible(false, false, false);

            if (!CommonUtils.isBlank(oldContent)) {
                searchField.setText(oldContent);
            }

            searchField.requestFocus();

            // onCreate passes false when it restores a prior search, so returning to the screen
            // opens the bar without forcing the keyboard up.
            if (pushKeyboard) {
                InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Loads the stored config and picks up the directory root module if module settings are not yet loaded.
     */
    public static void loadRootVC() {
        // Config is parsed from storage only when module settings are not yet loaded; any failure
        // in that path is swallowed and directoryModuleRecord stays unchanged.
        if (ModuleConfig.moduleSettings == null) {
            // The stored config is parsed only while ModuleConfig.moduleSettings is null; if
            // parsing returns null, nothing changes.
            PlistDict roots = ConfigLoadTask.parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));
            if (roots != null) {
                try {
                    PlistDict directoryPlistDict = roots.getDict(DirectoryModule.moduleName);
                    if (directoryPlistDict != null) {
                        // The whole config is applied only when it holds the directory module
                        // dictionary. directoryModuleRecord is replaced only when the lookup finds
                        // a module, so a miss keeps the earlier value.
                        ConfigLoadTask.applyConfig(roots);
                        PlistDict module = ModuleConfig.findModule((PlistDict[]) null, HomeModule.moduleName, "DatatelDirectoryRootVC");
                        if (module != null) PushNotificationStateStore.directoryModuleRecord = module;
                    }
                } catch (Exception e) {}
            }

        }
    }


    /**
     * Whether the avatar should be shown in the directory. If not set, defaults to false
     * @return: true if we desire to load an avatar in the directory
     */
    public static boolean shouldShowAvatar() {
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing value or
        // something like "yes" gives false.
        boolean showAvatar = false;

        if (ModuleConfig.campusSettings.getResource().getString("showAvatar") != null) {
            showAvatar = Boolean.parseBoolean(ModuleConfig.campusSettings.getResource().getString("showAvatar"));
        }
        return showAvatar;
    }

    /**
     * Method is used to find the default value of searching field
     * @return The display string of the first scopingField
     */
    public static String fetchScopingField() {
        String defaultField = null;
        try {
            // Both this method and loadScopingKeys fall back from "scopingFields" to "Items" and
            // then to an empty array, the same as onCreate. Here every field's display string is
            // put with its key on every call, while loadScopingKeys fills only an empty store.
            PlistDict moduleConfig = ModuleConfig.campusSettings.getResource();
            if (PushNotificationStateStore.directoryModuleRecord == null) {
                loadRootVC();
            }
            PlistDict[] queryFields = moduleConfig.getDictArray("scopingFields");
            if (queryFields == null) queryFields = moduleConfig.getDictArray("Items");
            if (queryFields == null) queryFields = new PlistDict[0];
            for (PlistDict query : queryFields) {
                String name = query.getString("displayString");
                PushNotificationStateStore.orderedKeyValues.put(name, query.getString("key"));
            }
            // Returns the first field's display string, "" when there are no fields, or null if an
            // exception came before this line.
            if (queryFields.length > 0) defaultField = queryFields[0].getString("displayString");
            else defaultField = "";

            // The default filter name is set only while none exists. onFilterSelected stores ""
            // rather than null, so a blank choice is not replaced here.
            if (PushNotificationStateStore.userDisplayName == null) { //in case display search type null
                PushNotificationStateStore.userDisplayName = defaultField;
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return defaultField;
    }

    /**
     * Used to find valid filterOptions.
     */
    public static void loadScopingKeys() {
        try {
            // Unlike fetchScopingField, nothing is added once any key is already stored.
            if (PushNotificationStateStore.orderedKeyValues.isEmpty()) {
                PlistDict moduleConfig = ModuleConfig.campusSettings.getResource();
                if (PushNotificationStateStore.directoryModuleRecord == null) {
                    loadRootVC();
                }
                PlistDict[] queryFields = moduleConfig.getDictArray("scopingFields");
                if (queryFields == null) queryFields = moduleConfig.getDictArray("Items");
                if (queryFields == null) queryFields = new PlistDict[0];
                for (PlistDict query : queryFields) {
                    String name = query.getString("displayString");
                    PushNotificationStateStore.orderedKeyValues.put(name, query.getString("key"));
                }
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Method is used to assist in navigating to the previous appropriate screen.
     */
    private void handleBackNavigation() {
        try {
            // Writes null to a stored preference before leaving the screen.
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);

            // With a sidebar activity, its activity group is reset using the "track" extra and
            // this screen is not finished. Without one, the intent is handed to
            // HomeScreen.pendingIntent and the screen finishes.
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            } else {
                HomeScreen.pendingIntent = getIntent();
                finish();
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Does nothing before onCreate creates the adapter; the sheet reports the choice back through
     * onFilterSelected.
     */
    public void showFilterDialog(int selectedIndex) {
        if (pagerAdapter != null) {
            FilterBottomSheet bottomSheet = FilterBottomSheet.create(this, "contacts_filter_array", selectedIndex);
            bottomSheet.setFilterListener(this);
            bottomSheet.show();
        }
    }

    @Override
    public void onFilterSelected(int filterPosition, String filterName) {
        // A blank filter name is stored as "" rather than left as it was, so the previous filter
        // does not carry over.
        filterIndex = filterPosition;
        PushNotificationStateStore.userDisplayName = "";
        if (!CommonUtils.isBlank(filterName)) PushNotificationStateStore.userDisplayName = filterName;
        // Once scoping keys are loaded, the hint becomes the prefix plus the filter name;
        // otherwise it falls back to the generic name_by string.
        searchField.setHint(PushNotificationStateStore.orderedKeyValues.size() > 0 ? (searchPrefix + PushNotificationStateStore.userDisplayName) : (searchPrefix + getString(R.string.name_by)));
        String query = ((EditText) findViewById(R.id.directory_search_id)).getText().toString().trim().toLowerCase();

        runSearch(query);

        // The header icon changes only when an icon loads for the new index; otherwise the
        // previous icon stays.
        Drawable iconDrawable = FilterUtilsKt.loadIcon(this, "contacts_filter_array", filterIndex);
        if (iconDrawable != null) setTintedIcon(R.id.header_filter_view_id, iconDrawable);
    }

    @Override
    public void onContactChanged(DirectoryResults.DirectoryEntry member, int gradeId) {

    }

    /**
     * Opens the contact detail screen
     * @param contactName: name of the contact we want to see the details of
     * @param gradeId: not used
     */
    @Override
    public void openContactDetail(String contactName, int gradeId) {

        try {
            // Needs PushNotificationStateStore.contactToShow to be set before the call; while it
            // is null, nothing opens.
            if (PushNotificationStateStore.contactToShow != null) {

                // Create new intent for the DirectoryDetailScreen of the class
                Intent contactDetailIntent = new Intent(this, DirectoryDetailScreen.class);
                contactDetailIntent.putExtra("com.dub.app.banner_title", contactName);
                if (shouldShowAvatar()) {
                    contactDetailIntent.putExtra("com.dub.app.icon_id", R.drawable.avatar);
                }
                contactDetailIntent.putExtra("com.dub.app.directory_add_contact_option", true);
                contactDetailIntent.putExtra("com.dub.app.class.displayDetails", "com.dub.app.vanilla.contact_detail");
                // Goes through the startActivity override below, so with a sidebar activity the
                // intent is handed to it instead of being started here.
                startActivity(contactDetailIntent);
                Analytics.getInstance().logEvent(Analytics.DIRECTORY_DETAIL_VIEW);
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     *
     * @param member an entry containing all the fields for a specific contact
     * @param action the action that needs to be taken (0 means add a contact to 'My Contacts' and 1 means remove a contact)
     */
    @Override
    public void onContactToggled(DirectoryResults.DirectoryEntry member, int action) {

        try {
            Hashtable allMyContacts;
            // Members without a username are neither saved nor removed, but the search still runs
            // again below.
            if (member != null && !CommonUtils.isBlank(member.getUserName())) {

                String memberId = member.getUserName();
                // Action 0 stamps the current filter name as the contact's category and puts the
                // contact into the shared map, replacing any entry with the same username. Action
                // 1 removes it. Any other value changes nothing and only reruns the search.
                if (action == 0) {
                    //Remember the current filter as the contact's category
                    member.setString("category", PushNotificationStateStore.userDisplayName);
                    PushNotificationStateStore.gradeSettingsByKey.put(memberId, member);
                    // The shared map is copied into a new Hashtable, and that copy is what gets
                    // serialized and stored.
                    allMyContacts = new Hashtable();
                    allMyContacts.putAll(PushNotificationStateStore.gradeSettingsByKey);
                    saveMyContacts(this, allMyContacts);

                } else if (action == 1) {
                    //Remove the contact and save off hash
                    PushNotificationStateStore.gradeSettingsByKey.remove(memberId);
                    allMyContacts = new Hashtable();
                    allMyContacts.putAll(PushNotificationStateStore.gradeSettingsByKey);
                    saveMyContacts(this, allMyContacts);
                }
            }

            // Searching again with the current text makes both tabs show the added or removed
            // contact.
            String query = ((EditText) findViewById(R.id.directory_search_id)).getText().toString();
            if (CommonUtils.isBlank(query)) {

                query = "";
            } else {
                query = query.trim().toLowerCase();
            }

            runSearch(query);
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void runPendingLogout() {
        // Leaves the screen through the same path as back navigation.
        handleBackNavigation();
    }

    /**
     * Hides the keyboard
     */
    public void hideKeyboardFromTabs() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Any view attached to the window can supply the token; the tab strip is used
                // here.
                imm.hideSoftInputFromWindow(tabLayout.getWindowToken(), 0);
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;


            // Either back control hides the keyboard and finishes the screen.
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id: // For case we have up navigation.
                hideKeyboard();
                finish();
                return;

            case R.id.header_refresh_view_id:
                break;
            // No return or break here, so cancel clears the field and the stored text and then
            // falls into the search toggle below. With the bar shown, that hides it and runs an
            // empty search.
            case R.id.directory_cancel_search_button:
                searchField.getText().clear();
                PropertyStore.getInstance().setProperty("com.dub.app.directory_search_text", "");
            case R.id.header_search_view_id:
                toggleSearchBar(true);
                return;

            case R.id.header_filter_view_id:
                // Opens the filter sheet with the current filterIndex preselected.
                if (pagerAdapter != null) {
                    showFilterDialog(filterIndex);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any hint is built, since the hints below and in the listeners start with this
        // prefix.
        searchPrefix = getString(R.string.search_by) + " ";

        //This needs to get set before calling SetContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_tabs_directory);

        String bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");

        if (bannerTitle == null) {
            bannerTitle = getString(R.string.directory);
        }

        // The compact layout uses the plain header; other layouts use the action header with a
        // home label.
        if (shouldUseCompactLayout()) {
            setupHeader(bannerTitle, this);
        } else {
            setupActionHeader(bannerTitle, getString(R.string.home), this);
        }
        // Starts with the same header button state that toggleSearchBar restores when it hides the
        // bar.
        setHeaderButtonsVisible(false, false, true);

        // For accessibility, set content descriptions on the filter and cancel search buttons
        if (accessibilityEnabled) {
            // These descriptions are set only when accessibility is enabled.
            View button = findViewById(R.id.header_optional_view_id);
            button.setContentDescription(getString(R.string.talkback_global_filter_button_string) + " " + getString(R.string.talkback_global_open_string));
            button = findViewById(R.id.directory_cancel_search_button);
            button.setContentDescription(getString(R.string.talkback_cancel_search_button_string));
        }

        PushNotificationStateStore.lastErrorMessage = getString(R.string.directory_advisor_label);
        PushNotificationStateStore.lastActionLabel = getString(R.string.directory_primary_advisor_label);

        // The intent extra is the default, used only if the module record below is missing.
        isPrivate = this.getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);

        //Base URL for the search query
        PlistDict moduleConfig = ModuleConfig.campusSettings.getResource();
        // Base URL passed to every tab search: a config "url" of "base" gives "base/audience/".
        PushNotificationStateStore.userIdentity = moduleConfig.getString("url") + "/audience/";

        if (PushNotificationStateStore.directoryModuleRecord == null) loadRootVC();
        if (PushNotificationStateStore.directoryModuleRecord != null) {
            // Only the exact string "true" makes the screen private; any other value, or none,
            // makes it public even if the intent extra said otherwise.
            isPrivate = "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
        }

        // Saved search text is read before the UI is built so it can be restored at the end of
        // setup.
        String oldContent = PropertyStore.getInstance().getProperty("com.dub.app.directory_search_text");

        PlistDict[] screenFields = moduleConfig.getDictArray("scopingFields");

        if (screenFields == null) {
            screenFields = moduleConfig.getDictArray("Items");
        }
        if (screenFields == null) {
            screenFields = new PlistDict[0]; //to prevent NPE below
        }
        for (PlistDict screenField : screenFields) {
            String displayString = screenField.getString("displayString");
            PushNotificationStateStore.orderedKeyValues.put(displayString, screenField.getString("key"));
        }

        // The first field's display string becomes the filter only when none has been chosen; a
        // value set earlier is kept.
        if (PushNotificationStateStore.userDisplayName == null) {
            PushNotificationStateStore.userDisplayName = screenFields.length > 0 ? screenFields[0].getString("displayString") : "";
        }

        // Runs after the filter name is settled, because setupHeaderButtons chooses the filter
        // icon from that name.
        setupHeaderButtons(screenFields);

        final int tabStripColor = Style.getActionbarOverflowColor(this);

        // getItem reads the search field view, which exists because setContentView has already
        // run.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setTextColor(tabStripColor);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(this));
        // Every tab's indicator uses the same color as the tab text.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return tabStripColor;
            }

        });

        tabLayout.setViewPager(viewPager);
        
        // Offline mode opens the saved-contacts tab and then clears the flag, so it takes effect
        // once.
        if(PushNotificationStateStore.isOfflineMode){
            viewPager.setCurrentItem(1);
            PushNotificationStateStore.isOfflineMode = false;
        }
        
        this.searchField = (EditText) findViewById(R.id.directory_search_id);
        // With scoping fields, the hint uses the lowercased filter name; otherwise it uses the
        // generic name_by text.
        searchField.setHint(screenFields.length > 0 ? (searchPrefix + PushNotificationStateStore.userDisplayName.toLowerCase()) : (searchPrefix + getString(R.string.name_by)));

        searchField.setOnEditorActionListener(this);

        // When a prior search was saved, the bar is toggled (shown if it is hidden) without
        // forcing the keyboard, so the user can keep typing.
        if (!CommonUtils.isBlank(oldContent)) {
            //If we have a prior search set grab it and also direct focus to searchbar so the user can easily start typing.
            searchField.setText(oldContent);
            toggleSearchBar(false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // In layouts that are neither compact nor feed, closing a dialog finishes this screen too.
        if (!shouldUseCompactLayout() && !CommonUtil.isFeedLayout(this)) {
            finish();
        }
    }

    /**
     * Listener for the search action of the search field.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean accountedFor = false;
        // Only action id 100 or the search action is handled; returning false for other actions
        // leaves them to the default handling.
        if (actionId == 100 || actionId == EditorInfo.IME_ACTION_SEARCH) {
            String percolatingQuery = ((EditText) this.findViewById(R.id.directory_search_id)).getText().toString();

            // A blank query resets the hint to the current filter, clears the stored search text
            // and searches with an empty string, which returns both tabs to unfiltered results.
            if (CommonUtils.isBlank(percolatingQuery)) {
                String searchText = PushNotificationStateStore.userDisplayName;
                percolatingQuery = "";
                searchField.setHint(searchPrefix + searchText);

                // Clear the stored search text as well
                PropertyStore.getInstance().setProperty("com.dub.app.directory_search_text", "");
            }

            else {
                percolatingQuery = percolatingQuery.trim().toLowerCase();
            }
            runSearch(percolatingQuery);
            accountedFor = true;
        }
        return accountedFor;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No action is taken on item clicks here.
        view.getId();
    }

    /**
     * Runs the search again when returning with a pending refresh
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The refresh flag is cleared before searching, so each time it is set the search runs
        // once with the current text.
        if (PushNotificationStateStore.isRefreshing) {
            PushNotificationStateStore.isRefreshing = false;
            String currentQuery = ((EditText) findViewById(R.id.directory_search_id)).getText().toString();
            if (CommonUtils.isBlank(currentQuery)) {
                currentQuery = "";
            } else {
                currentQuery = currentQuery.trim().toLowerCase();
            }
            runSearch(currentQuery);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (shouldUseCompactLayout()) {
            // The compact layout points the inherited focus target at the sidebar back button; the
            // delay of 4 is set in every layout.
            focusViewId = R.id.sidebar_header_button_left_id;
        }
        focusDelaySeconds = 4;
    }

    @Override
    public void startActivity(Intent i) {
        // Any activity started from this screen, the detail screen included, is handed to the
        // sidebar activity when one exists instead of starting here.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(i);
        } else {
            super.startActivity(i);
        }
    }
}
