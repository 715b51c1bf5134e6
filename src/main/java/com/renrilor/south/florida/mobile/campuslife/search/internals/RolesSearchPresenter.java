/*
 * Loads the institution config on a single background thread, turns its child role dictionaries
 * into sorted, selectable rows and filters them by typed name. onResume shows the loading dialog,
 * fetches the config or falls back to the cached one off the main thread, then posts back to the
 * main-thread handler, which writes the config and role fields and pushes the rows to the view.
 * search debounces input by 500 ms through the same handler, so filtering also runs on the main
 * thread. A row selection arriving over the event bus stores the chosen config name and URL and
 * refreshes the list.
 */
package com.renrilor.south.florida.mobile.campuslife.search.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.TextModel;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.InstitutionConfigLoadedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.CallbackTask;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.common.util.BrowserCommonServices;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InstitutionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.search.SearchPresenter;
import com.renrilor.south.florida.mobile.campuslife.search.SearchView;
import com.renrilor.south.florida.mobile.campuslife.search.model.SearchItem;
import com.renrilor.south.florida.mobile.campuslife.search.ui.SearchItemViewHolder;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Presenter that loads the institution roles and filters them by name.
 */
public class RolesSearchPresenter extends BasePresenter implements SearchPresenter{

    private SearchView view;
    private Bundle arguments;
    private BrowserCommonServices institutionProvider;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private List<PlistDict> roles = Collections.emptyList();
    private List<SearchItem> items;
    private PlistDict institutionConfig;
    /**
     * Starts with an empty term so that cancelPendingSearch has a task to remove even before the
     * first search.
     */
    private CallbackTask<String> searchDebouncer = new CallbackTask<>( s -> filterRoles(s), "");

    public RolesSearchPresenter(SearchView view, Bundle arguments, BrowserCommonServices roleProvider) {
        this.view = view;
        this.arguments = arguments;
        this.institutionProvider = roleProvider;
    }

    /**
     * Accepts RRGGBB, or an 8-character value whose first two characters are dropped, so
     * "FF336699" becomes "#336699". A null role, a missing key or any other length returns
     * Integer.MAX_VALUE.
     */
    private int parseClientColor(PlistDict role) {
        String color = role == null ? null : role.getString("clientTextColor");
        if (color != null) {
            if (color.length() == 6) {
                color = "#" + color;
            } else if (color.length() == 8) {
                color = "#" + color.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }

            return Color.parseColor(color);
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Returns the child dictionaries in the sorted, filtered key order from getFilteredRoleNames.
     * The shared empty list is replaced by an ArrayList on the first key, so an empty result stays
     * the immutable empty list.
     */
    private List<PlistDict> getChildRoles(PlistDict root) {
        List<PlistDict> results = Collections.emptyList();
        List<String> childKeys = getFilteredRoleNames(root);
        if (root != null && !childKeys.isEmpty()) {
            for (int i = 0; i < childKeys.size(); i++) {
                String currentKey = childKeys.get(i);
                PlistDict current = root.getDict(currentKey);
                if (results == Collections.<PlistDict>emptyList()) {
                    results = new ArrayList<>(childKeys.size());
                }
                results.add(current);
            }
        }

        return results;
    }

    /**
     * Rebuilds the items field and sends the view one ListItem that wraps every row. A row starts
     * selected when its name equals Util.getInstitutionName of the stored config name; with no
     * config URL stored, currentUrl is null and no row is selected. It touches the view, so it
     * runs on the main thread.
     */
    private void showItems(List<PlistDict> items) {
        String currentName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
        // Without a custom theme the color comes from the institution config last loaded off the
        // main thread.
        int rowColor = Style.hasCustomTheme() ? ThemeTint.accentColor(Main.getAppContext()) : parseClientColor(institutionConfig);
        String currentUrl = PropertyStore.getInstance().getProperty("com.dub.app.config_url") == null ? null : Util.getInstitutionName(currentName);
        this.items = new ArrayList<>(items.size());
        for (PlistDict item : items) {
            this.items.add(new SearchItem(item, getRoleName(item)) {
                {
                    // The instance initializer runs after the SearchItem constructor, so
                    // description is already set when selected is computed.
                    this.selected = this.description.equals(currentUrl);
                    this.color = rowColor;
                }
            });
        }

        view.setItems(Collections.singletonList(new ListItem(this.items) {
            {
                this.visible = true;
                this.hidden = false;
            }
        }));
    }

    /**
     * Copies the keys into a mutable list so the entries in InstitutionsScreen.configKeys can be
     * removed; what remains is sorted by a comparator built on the root. A null root returns the
     * immutable empty list.
     */
    private List<String> getFilteredRoleNames(PlistDict root) {
        List<String> results =  Collections.emptyList();
        if (root != null) {
            results = new ArrayList<>(Arrays.asList(root.getKeys()));

            for (String invalidKey : InstitutionsScreen.configKeys) {
                if (results.contains(invalidKey)) {
                    results.remove(invalidKey);
                }
            }

            // Sort the list of children before we loop through
            ListSorter.sortWith(results, new SettingsScreen.InstitutionNameComparator(root));
        }

        return results;
    }

    private void updateSearchVisibility() {
        // The fragment writes this flag into the shared arguments bundle; when it is absent,
        // search stays hidden.
        if (arguments.getBoolean("InstitutionsScreen.enabledSearch", false)) {
            view.showResults();
        } else {
            view.hideResults();
        }
    }

    /**
     * Example: the term "Bio" becomes the pattern (?i).*\Qbio\E.*, which matches "Marine Biology".
     * Quoting keeps characters such as '.' or '(' literal, and an empty term matches every role
     * that has a name. Roles without a name are skipped, and matches are sorted by case-sensitive
     * String.compareTo.
     */
    private void filterRoles(String term) {
        List<PlistDict> matches = new ArrayList<>(roles.size());
        String filterTerm = "(?i).*" + Pattern.quote(term.toLowerCase()) + ".*";
        for (PlistDict child : roles) {
            if (!TextUtils.isEmpty(getRoleName(child)) && getRoleName(child).toLowerCase().matches(filterTerm)) {
                matches.add(child);
            }
        }

        if (!matches.isEmpty()) {
            ListSorter.sortWith(matches, (o1, o2) -> getRoleName(o1).compareTo(getRoleName(o2)));
        }
        showItems(matches);
    }

    private String getRoleName(PlistDict role) {
        // Falls back to displayName when fullName is null or empty, and returns displayName as it
        // is.
        String name = role.getString("fullName");
        if (TextUtils.isEmpty(name)) {
            name = role.getString("displayName");
        }

        return name;
    }

    /**
     * Falls back to the cached config when offline or when the fetch or parse fails; a successful
     * fetch is stored and announced with a InstitutionConfigLoadedEvent event.
     */
    private PlistDict loadInstitutionConfig() {
        PlistDict root = null;
        if (!institutionProvider.isNetworkAvailable()) {
            return getCachedInstitutionConfig();
        }
        // Runs on the executor thread. The institution_url property must be set, because it is
        // trimmed before use; a failed or empty response leaves contents null before parsing.
        String institutionUrl = PropertyStore.getInstance().getProperty("com.dub.app.institution_url");

        Request request = new Request(institutionUrl.trim());
        request.setAttempts(2);
        request.setBufferSize(2006);
        String contents = null;
        long requestTimeout = AppConfig.defaultTimeout * 3L;
        Response response = ResponseStatus.fetchResponse(request, requestTimeout);
        if (response != null && !response.isError() && response.getModel() != null) {
            contents = TextModel.wrap(response.getModel()).getText();
        }
        PlistDict config = ConfigLoadTask.parseConfig(contents);
        if (config != null) {
            // The raw text is stored, not the parsed dict; the cache reader parses it again.
            PushNotificationStateStore.storeSecureValue("com.dub.app.institution_config", contents);
            EventBus.getDefault().post(new InstitutionConfigLoadedEvent());
            root = config;
        } else {
            root = getCachedInstitutionConfig();
        }

        return root;
    }

    /**
     * Checks the in-memory dict on PushNotificationStateStore first, then parses the stored text
     * and keeps the result there for later calls. A blank or missing stored value returns null.
     */
    private PlistDict getCachedInstitutionConfig() {
        PlistDict cachedConfig = PushNotificationStateStore.pendingRequest;
        if (cachedConfig == null) {
            String configContents = PushNotificationStateStore.getStoredValueSafely("com.dub.app.institution_config");
            if (!CommonUtils.isBlank(configContents)) {
                cachedConfig = ConfigLoadTask.parseConfig(configContents);
                PushNotificationStateStore.pendingRequest = cachedConfig;
            }
        }
        return cachedConfig;
    }

    @Override
    public void search(String term) {
        // Replaces the debouncer with a task for the new term. The fragment cancels the previous
        // task first, so typing "bio" quickly filters once, 500 ms after the last key.
        searchDebouncer = new CallbackTask<>(s -> filterRoles(s), term);
        handler.postDelayed(searchDebouncer, TimeUnit.MILLISECONDS.toMillis(500));
    }

    @Override
    public void cancelPendingSearch() {
        // Removes only the task currently held in searchDebouncer, so it has to be called before
        // search replaces it.
        handler.removeCallbacks(searchDebouncer);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        updateSearchVisibility();
        view.showLoadingDialog();
        // config and roles are assigned only inside the main-thread post, the same thread that
        // runs filterRoles and showItems.
        executor.submit(() -> {
            PlistDict config = loadInstitutionConfig();
            List<PlistDict> results = getChildRoles(config);
            handler.post(() -> {
                institutionConfig = config;
                roles = results;
                showItems(roles);
                view.hideLoadingDialog();
            });
        });
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Drops pending searches and any load result that is queued but not yet run; a load that
        // finishes after the pause still posts and applies its result.
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onSelectNewModel(SearchItemViewHolder.SelectedModelEvent event) {
        PropertyStore store = PropertyStore.getInstance();
        for (SearchItem searchItem : items) {
            if (searchItem != event.model) {
                searchItem.selected = false;
            }
        }

        store.setProperty("com.dub.app.config_name", event.model.description);
        String newConfigUrl = event.model.role.getString("configUrl");

        if (newConfigUrl != null) {
            newConfigUrl = newConfigUrl.replace(" ", "%20");
        }

        store.setProperty("com.dub.app.config_url", newConfigUrl);
        view.refreshList();
    }
}
