package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import campusserver.CampusServer;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dining module sorts the server's halls into open and restricted ones, a tap shows a hall's
 * meals, and the day navigator steps through the configured menu days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the home list lays out a row for every module
public class DiningHallTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    private static final String ADDRESS = "Student Union\n4202 E Fowler Ave\nTampa FL 33620\nUSA";

    @Test
    public void listsOpenAndRestrictedHalls() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Dining");
        assertEquals(DiningHallScreen.class.getName(), open.getComponent().getClassName());

        DiningHallScreen screen = app.start(open);
        List<String> unrestricted = app.texts(screen.findViewById(R.id.dining_unrestricted_list_id));
        List<String> restricted = app.texts(screen.findViewById(R.id.dining_restricted_list_id));
        assertTrue(unrestricted.toString(), unrestricted.contains("Juniper Dining"));
        assertTrue(restricted.toString(), restricted.contains("The Hub"));

        ListView list = screen.findViewById(R.id.dining_unrestricted_list_id);
        list.getChildAt(0).performClick();
        DiningHallDetailScreen detail = app.startNext(screen);
        List<String> texts = app.texts(detail.getWindow().getDecorView());
        // the address under the hall's building name (of the maps module's building)
        assertTrue(texts.toString(), texts.containsAll(List.of("Juniper Dining", "LUNCH", "Open 24 Hours", "+1 813 555 0144",
                ADDRESS)));
    }

    /** A download that brings no hall list (a sign-in page in its place) is reported as a failure. */
    @Test
    public void unreadableHallListIsReported() {
        app.server().failUnder("/dining/", CampusServer.Answer.ok("<html><body>Sign in to the campus network</body></html>"));
        HomeScreen home = (HomeScreen) app.startHome();
        app.start(app.openModule(home, "Dining"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        app.findText(dialog.getWindow().getDecorView(), "Unable to load dining halls.");
    }

    /** Tablet: the side bar's dining screen lists the halls; a tap marks the hall on the map, whose window opens its details. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsHallsAndShowsMeals() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDiningHallScreen screen = app.openSideBarModule(home, "Dining");
        assertEquals(List.of("Juniper Dining"), app.texts(screen.findViewById(R.id.dining_unrestricted_list_id)));
        assertEquals(List.of("The Hub"), app.texts(screen.findViewById(R.id.dining_restricted_list_id)));

        ((ListView) screen.findViewById(R.id.dining_unrestricted_list_id)).getChildAt(0).performClick();
        app.runTasks();
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id).getView();
        View window = map.getChildAt(map.getChildCount() - 1);
        assertTrue(app.texts(window).toString(), app.texts(window).contains("Juniper Dining"));
        window.performClick();
        app.runTasks();
        List<String> texts = app.texts(screen.findViewById(R.id.dining_section_details_id));
        // the hours of each meal (the hall gives one set, under the plain X-DH-<meal> key) and the address
        assertTrue(texts.toString(), texts.containsAll(List.of("Juniper Dining", "Open", "+1 813 555 0144",
                "BREAKFAST", "LUNCH", "DINNER", "Sunday - Saturday : Open 24 Hours", ADDRESS)));
    }

    /**
     * Tablet: a building the platform lists with an address but no place is located by the
     * device's geocoder, never on the UI thread (the geocoder makes its caller wait for the
     * network), and a tap on its hall marks the hall on the map.
     */
    @Test
    @Config(qualifiers = "xlarge-land", shadows = DiningHallTest.DeviceGeocoder.class)
    public void tabletLocatesAddressOnlyBuildingOffTheUiThread() throws Exception {
        app.server().failUnder("/maps/buildings.vcf", CampusServer.Answer.ok(
                AppTestSupport.servedText("maps/buildings.vcf").replace("GEO:28.0637;-82.4134\n", "")));
        DeviceGeocoder.askedOnUiThread.clear();
        TabletDiningHallScreen screen = app.openSideBarModule((TabletSideBarActivity) app.startHome(), "Dining");
        ((ListView) screen.findViewById(R.id.dining_unrestricted_list_id)).getChildAt(0).performClick();
        app.runTasks();
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id).getView();
        View window = map.getChildAt(map.getChildCount() - 1);
        assertTrue(app.texts(window).toString(), app.texts(window).contains("Juniper Dining"));
        assertFalse(DeviceGeocoder.askedOnUiThread.isEmpty());
        assertFalse("the UI thread waited for the geocoder", DeviceGeocoder.askedOnUiThread.contains(true));
    }

    /** A device's geocoder, which places every address at the Student Union and notes the threads asking it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Boolean> askedOnUiThread = new CopyOnWriteArrayList<>();

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLng,
                double upperRightLat, double upperRightLng, Geocoder.GeocodeListener listener) {
            askedOnUiThread.add(Looper.getMainLooper().isCurrentThread());
            Address place = new Address(Locale.US);
            place.setLatitude(28.0637);
            place.setLongitude(-82.4134);
            listener.onGeocode(List.of(place));
        }
    }

    /** A hall the server lists without a building opens its details. */
    @Test
    public void hallWithoutBuildingOpensDetails() throws Exception {
        app.server().failUnder("/dining/", CampusServer.Answer.ok(
                AppTestSupport.servedText("dining/halls.vcf").replace("X-D-BLDG-ID:MSC\n", "")));
        DiningHallScreen screen = app.start(app.openModule((HomeScreen) app.startHome(), "Dining"));
        ((ListView) screen.findViewById(R.id.dining_unrestricted_list_id)).getChildAt(0).performClick();
        DiningHallDetailScreen detail = app.startNext(screen);
        List<String> texts = app.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Juniper Dining", "+1 813 555 0144")));
    }

    /** Tablet: back in the app after stepping to tomorrow, the date title shows today, the day the lists show. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletReturnShowsTodaysDate() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletDiningHallScreen screen = app.openSideBarModule(home, "Dining");
        screen.findViewById(R.id.dining_date_navigator_next_button_id).performClick();
        app.leaveAndReturn(home);
        TextView date = screen.findViewById(R.id.dining_date_title_id);
        assertEquals(DateFormat.format("EEEE MM/dd", Calendar.getInstance()).toString(), date.getText().toString());
    }

    /** The map tab's marker build ends the loading it starts; while loading, the day arrows do nothing. */
    @Test
    public void dayNavigatorWorksAfterTheMapTab() {
        HomeScreen home = (HomeScreen) app.startHome();
        DiningHallScreen screen = app.start(app.openModule(home, "Dining"));
        screen.findViewById(R.id.dining_map_button_id).performClick();
        app.runTasks();
        screen.findViewById(R.id.dining_all_button_id).performClick();
        View next = screen.findViewById(R.id.dining_date_navigator_next_button_id);
        next.performClick();
        next.performClick();
        app.runTasks();
        // menudays 3: today and two days ahead, the last one ends the navigation
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        TextView date = screen.findViewById(R.id.dining_date_title_id);
        assertEquals(DateFormat.format("EEEE MM/dd", inTwoDays).toString(), date.getText().toString());
        assertFalse(next.isEnabled());
        assertEquals(List.of("Juniper Dining", "The Hub"), app.texts(screen.findViewById(R.id.dining_all_id)));
    }
}
