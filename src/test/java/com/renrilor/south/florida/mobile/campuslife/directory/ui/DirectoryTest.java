package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import campusserver.CampusServer;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDirectoryScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The directory lists everyone of an audience until a search lists exactly the people whose
 * name holds the typed text; a tap opens the person's profile, which the share button saves as a
 * vCard; the filter picks the audience searched; My Contacts lists the advisors; the tablet shows a
 * tapped person beside the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the home list lays out a row for every module
public class DirectoryTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void searchListsPeopleAndOpensProfile() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Directory");
        assertEquals(DirectoryScreen.class.getName(), open.getComponent().getClassName());

        DirectoryScreen screen = app.start(open);
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        // before a search the list holds everyone of the first audience (faculty and staff), sorted
        // by name; the first row bound shows its "add to my contacts" action once
        assertEquals(List.of("Adam Smith", "Registrar", "Add to My Contacts", "Jane Smith", "Professor of Biology",
                "Maria Lopez", "Academic Advisor, College of Engineering", "Robert Chen", "Dean of Engineering"),
                rowsOf(list));

        EditText search = screen.findViewById(R.id.directory_search_id);
        search.setText("Nobody Here");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.runTasksUntil(() -> list.getAdapter().isEmpty());
        app.findText(screen.getWindow().getDecorView(), "No contacts match your search.");

        search.setText("SMITH");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Adam Smith", "Registrar", "Jane Smith", "Professor of Biology"), rowsOf(list));

        list.getChildAt(1).findViewById(R.id.list_item_id).performClick();
        DirectoryDetailScreen detail = app.startNext(screen);
        List<String> texts = app.texts(detail.getWindow().getDecorView());
        // the profile the detail screen fetched from <url>/user/jsmith/profile?category=faculty
        assertTrue(texts.toString(), texts.containsAll(List.of("Jane Smith", "Professor of Biology", "+1 813 555 0155",
                "jsmith@campus.example.edu")));

        // the share button saves the profile as a vCard and offers it through the app's FileProvider
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.header_optional_view_id).performClick();
        Intent send = app.nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri vcard = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(detail.getPackageName() + ".fileprovider", vcard.getAuthority());
        String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "acme/contact.vcf").toPath()));
        assertTrue(saved, saved.contains("FN:Jane Smith") && saved.contains("jsmith@campus.example.edu"));
    }

    /**
     * The map button of a profile's address looks the address up off the main thread (the lookup
     * goes over the network) and then opens the maps app at the place found.
     */
    @Test
    @Config(shadows = DirectoryTest.NetworkGeocoder.class)
    public void addressMapButtonLooksUpOffMainThread() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        DirectoryScreen screen = app.start(app.openModule(home, "Directory"));
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        rowsOf(list);
        list.getChildAt(1).findViewById(R.id.list_item_id).performClick(); // Jane Smith
        DirectoryDetailScreen detail = app.startNext(screen);
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(maps, geo);

        app.tap(detail, detail.findViewById(R.id.directory_detail_address_container_id).findViewById(R.id.list_image_button2_id));
        Intent map = app.nextStarted(detail);
        assertTrue(String.valueOf(NetworkGeocoder.lookupThread), NetworkGeocoder.lookupThread != null
                && NetworkGeocoder.lookupThread != Looper.getMainLooper().getThread());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=28.0587,-82.4139 ("));
    }

    /** The device's geocoder, which finds every address at the campus, noting the thread it ran on. */
    @Implements(Geocoder.class)
    public static class NetworkGeocoder {
        static volatile Thread lookupThread;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            lookupThread = Thread.currentThread();
            Address found = new Address(Locale.US);
            found.setLatitude(28.0587);
            found.setLongitude(-82.4139);
            return List.of(found);
        }
    }

    /** Phone: the header's search button opens the hidden search bar, which searches. */
    @Test
    public void headerSearchButtonOpensSearchBar() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        DirectoryScreen screen = app.start(app.openModule(home, "Directory"));
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        rowsOf(list);
        EditText search = screen.findViewById(R.id.directory_search_id);
        assertFalse(search.isShown());
        app.tap(screen, screen.findViewById(R.id.header_search_view_id));
        assertTrue(search.isShown());
        search.setText("chen");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.runTasksUntil(() -> !app.texts(list).contains("Jane Smith"));
        assertEquals(List.of("Robert Chen", "Dean of Engineering"), app.texts(list));
    }

    /** Phone: after a rotation recreates the screen, a search filters the list it shows. */
    @Test
    public void searchAfterRotationFiltersTheShownList() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        ActivityController<DirectoryScreen> controller =
                Robolectric.buildActivity(DirectoryScreen.class, app.openModule(home, "Directory")).setup();
        rowsOf((ListView) controller.get().findViewById(R.id.pager).findViewById(android.R.id.list));
        DirectoryScreen screen = controller.recreate().get();
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        rowsOf(list);
        EditText search = screen.findViewById(R.id.directory_search_id);
        search.setText("chen");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.runTasksUntil(() -> !app.texts(list).contains("Jane Smith"));
        assertEquals(List.of("Robert Chen", "Dean of Engineering"), app.texts(list));
    }

    @Test
    public void filterSearchesAnotherAudience() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        DirectoryScreen screen = app.start(app.openModule(home, "Directory"));
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        rowsOf(list); // the first search (everyone) has ended
        ((EditText) screen.findViewById(R.id.directory_search_id)).setText("Smith");
        screen.findViewById(R.id.header_filter_view_id).performClick();
        app.runTasks(); // lays the bottom sheet out
        Dialog filters = ShadowDialog.getLatestDialog();
        RecyclerView items = filters.findViewById(R.id.filterRecyclerView);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (app.texts(items.getChildAt(i)).contains("Students")) items.getChildAt(i).performClick();
        }
        // the students audience (<url>/audience/students/?q=smith...) has one Smith
        app.runTasksUntil(() -> app.texts(list).contains("Liam Smith"));
        assertEquals(List.of("Liam Smith", "Undergraduate, Computer Science"), app.texts(list));
    }

    @Test
    public void myContactsListAdvisor() {
        HomeScreen home = (HomeScreen) app.startHome();
        DirectoryScreen screen = app.start(app.openModule(home, "Directory"));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        app.runTasks();
        List<String> rows = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyContactsDirectoryFragment) {
                rows = app.texts(((MyContactsDirectoryFragment) fragment).getListView());
            }
        }
        // the My Contacts tab starts with the advisors the server gives at <url>/advisor
        assertEquals(List.of("Maria Lopez", "Primary Advisor"), rows);
    }

    /** Tablet: the side bar's directory lists everyone of the first audience; a tap shows the person beside the list. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsPeopleAndShowsOne() throws Exception {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDirectoryScreen screen = app.openSideBarModule(home, "Directory");
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        assertEquals(List.of("Adam Smith", "Registrar", "Jane Smith", "Professor of Biology", "Maria Lopez",
                "Academic Advisor, College of Engineering", "Robert Chen", "Dean of Engineering"), rowsOf(list));

        list.getChildAt(3).findViewById(R.id.list_item_id).performClick();
        View details = screen.findViewById(R.id.directory_viewer);
        app.runTasksUntil(() -> app.texts(details).contains("rchen@campus.example.edu"));
        assertTrue(app.texts(details).toString(), app.texts(details).containsAll(List.of("Robert Chen", "+1 813 555 0166",
                "rchen@campus.example.edu")));
    }

    /** Tablet: the person tapped while another one's profile still loads is the one shown. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsThePersonTappedWhileAnotherLoads() throws Exception {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDirectoryScreen screen = app.openSideBarModule(home, "Directory");
        ListView list = (ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list);
        rowsOf(list);
        list.getChildAt(1).findViewById(R.id.list_item_id).performClick();
        list.getChildAt(3).findViewById(R.id.list_item_id).performClick();
        View details = screen.findViewById(R.id.directory_viewer);
        app.runTasksUntil(() -> app.texts(details).contains("rchen@campus.example.edu"));
        List<String> texts = app.texts(details);
        assertTrue(texts.toString(), texts.contains("Robert Chen") && !texts.contains("Jane Smith"));
    }

    /**
     * A typed search asks for the audience's first page at 1, where the load-more button's pages
     * (1, 51, 101) start, so the next page doesn't repeat the first page's last person.
     */
    @Test
    public void typedSearchStartsAtFirstPage() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        searchFromFirstPage(app.start(app.openModule(home, "Directory")));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletTypedSearchStartsAtFirstPage() throws Exception {
        searchFromFirstPage(app.openSideBarModule((TabletSideBarActivity) app.startHome(), "Directory"));
    }

    private void searchFromFirstPage(Activity screen) throws Exception {
        rowsOf((ListView) screen.findViewById(R.id.pager).findViewById(android.R.id.list)); // the first search has ended
        EditText search = screen.findViewById(R.id.directory_search_id);
        search.setText("Lopez");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.runTasksUntil(() -> lastSearch().query.contains("q=lopez"));
        assertEquals("1", lastSearch().param("s"));
    }

    /** The last search the app sent for the first audience (faculty and staff). */
    private CampusServer.Request lastSearch() {
        List<CampusServer.Request> searches = app.server().getRequests("/directory/audience/faculty/");
        return searches.get(searches.size() - 1);
    }

    /** The directory fragment searches on its own single-thread executor: waits for its rows. */
    private List<String> rowsOf(ListView list) throws InterruptedException {
        for (int i = 0; i < 100 && app.texts(list).isEmpty(); i++) {
            Thread.sleep(50);
            app.runTasks();
        }
        return app.texts(list);
    }
}
