package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import campusserver.CampusServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletMapsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The maps module loads the server's campus and buildings, puts a marker on each building, and
 * a marker's info window opens the building's details; the building search lists the matches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the home list lays out a row for every module
public class MapsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void placesBuildingMarkers() throws Exception {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Maps");
        assertEquals(MapsScreen.class.getName(), open.getComponent().getClassName());

        MapsScreen screen = app.start(open);
        // the home screen refreshes the waiting screens a second after the tap: the campus load
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.runTasks();
        assertEquals(Set.of("Engineering Hall", "Library", "Student Union"), titles(screen));

        // a marker's info window names the building, and a tap on it opens the building's details
        Marker library = null;
        for (Marker marker : markers(screen)) {
            if ("Library".equals(marker.getTitle())) library = marker;
        }
        library.showInfoWindow();
        ViewGroup mapView = (ViewGroup) mapFragment(screen).getView();
        View infoWindow = mapView.getChildAt(mapView.getChildCount() - 1);
        assertTrue(app.texts(infoWindow).toString(), app.texts(infoWindow).contains("Library"));
        infoWindow.performClick();
        app.runTasks();
        BuildingDetailScreen detail = app.startNext(screen);
        List<String> texts = app.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Library", "4101 USF Apple Dr\nTampa FL 33620\nUSA")));

        // the header's share button, beside the directions button, shares the building's card
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tap(detail, detail.findViewById(R.id.header_share_view_id));
        Intent send = app.nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", send.getType());
    }

    @Test
    public void searchFindsBuildings() {
        HomeScreen home = (HomeScreen) app.startHome();
        MapsScreen screen = app.start(app.openModule(home, "Maps"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.runTasks();

        app.tap(screen, screen.findViewById(R.id.header_search_view_id));
        BuildingsSearchScreen search = app.startNext(screen);
        EditText field = search.findViewById(R.id.search_text_id);
        field.setText("E");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.runTasks();
        // every match shows, though the list sits in a scroll view
        assertEquals(List.of("Engineering Hall", "Student Union"), app.texts(search.findViewById(android.R.id.list)));

        field.setText("Gym");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.runTasks();
        assertEquals(List.of(), app.texts(search.findViewById(android.R.id.list)));
        app.findText(search.getWindow().getDecorView(), "No buildings found.");
    }

    /**
     * Tablet: the side bar's maps screen marks the buildings and lists them by location; a location
     * permission granted while the user's location shows reloads the map with its markers.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsBuildingsAndReloadsMapOnLocationGrant() throws Exception {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletMapsScreen screen = app.openSideBarModule(home, "Maps");
        assertEquals(Set.of("Engineering Hall", "Library", "Student Union"), titles(screen));
        app.findText(screen.getWindow().getDecorView(), "Other").performClick(); // the buildings without a location
        app.runTasks();
        assertEquals(List.of("Other", "Engineering Hall", "Library", "Student Union"),
                app.texts(screen.findViewById(R.id.buildings_container_id)));

        // the user shows their location, later takes the permission back and taps the button again
        ShadowApplication application = shadowOf(screen.getApplication());
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.header_maps_gps_button_id).performClick();
        application.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.header_maps_gps_button_id).performClick();
        application.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(204, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.runTasks();
        assertEquals(Set.of("Engineering Hall", "Library", "Student Union"), titles(screen));
    }

    /** Tablet: after the user picks another campus, the side bar lists that campus's buildings alone. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletCampusChangeReplacesBuildingLists() throws Exception {
        app.server().failUnder("/maps/", CampusServer.Answer.ok(AppTestSupport.servedText("maps/buildings.vcf")
                + "BEGIN:VCARD\nVERSION:3.0\nN:North Campus;;;;\nFN:North Campus\nROLE:CAMPUS\nX-D-LOC:NORTH\n"
                + "GEO:28.1;-82.4\nEND:VCARD\nBEGIN:VCARD\nVERSION:3.0\nN:Observatory;;;;\nFN:Observatory\n"
                + "ROLE:BUILDING\nCATEGORIES:Science\nX-D-BLDG-LOC:NORTH\nX-D-BLDG-ID:OBS\nGEO:28.1;-82.41\nEND:VCARD\n"));
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletMapsScreen screen = app.openSideBarModule(home, "Maps");
        pickCampus("Main Campus");
        assertEquals(List.of("Other"), app.texts(screen.findViewById(R.id.buildings_container_id)));

        app.chooseFromHeaderMenu(screen, "Choose Campus");
        pickCampus("North Campus");
        assertEquals(List.of("Science"), app.texts(screen.findViewById(R.id.buildings_container_id)));
    }

    /** Taps the campus in the shown campus dialog. */
    private void pickCampus(String campus) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (campus.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        app.runTasks();
    }

    private static Set<String> titles(FragmentActivity screen) throws ReflectiveOperationException {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : markers(screen)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static SupportMapFragment mapFragment(FragmentActivity screen) {
        return (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
    }

    /** The markers the Google Maps stand-in of the screen's map fragment holds. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(FragmentActivity screen) throws ReflectiveOperationException {
        SupportMapFragment fragment = mapFragment(screen);
        Field map = SupportMapFragment.class.getDeclaredField("map");
        map.setAccessible(true);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map.get(fragment));
    }
}
