package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import campusserver.CampusServer;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoReqClassesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrollment, a private module: the term's current enrollments, a class search, enrolling,
 * the shopping cart, dropping, swapping and co-requisites, against the stand-in enrollment service
 * (campusserver.EnrollmentRoute), whose schedule and cart change with each request.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    /**
     * Robolectric's spinner stand-in calls the selection listener inside setSelection, on top of
     * the framework's own call after layout: one call too many for the term spinner, which loads a
     * term's enrollments on each selection after the first. Use the framework's behaviour.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static List<String> rowTitles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = adapter.getView(i, null, null).findViewById(R.id.courses_list_item_text1_id);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Logs in, opens the Registration module from the phone home and returns its screen. */
    private EnrollmentScreen openRegistration() {
        app.logIn("student1", "secret1");
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Registration");
        assertEquals(EnrollmentScreen.class.getName(), open.getComponent().getClassName());
        return app.start(open);
    }

    /** Tablet: logs in and opens Registration from the side bar. */
    private TabletEnrollmentScreen openTabletRegistration() {
        app.logIn("student1", "secret1");
        return app.openSideBarModule((ActivityGroup) app.startHome(), "Registration");
    }

    /** Taps the actions button and returns the actions panel it shows. */
    private static View openActions(EnrollmentScreen screen) {
        screen.findViewById(R.id.actions).performClick();
        return screen.findViewById(R.id.actionsView);
    }

    /** On the search screen the activity started, picks the subject and searches; returns the results screen. */
    private ClassesScreen searchSubject(Activity from, String subjectName) {
        EnrollmentSearchScreen search = app.startNext(from);
        pickSubjectAndSearch(search, subjectName);
        return app.startNext(search);
    }

    private void pickSubjectAndSearch(EnrollmentSearchScreen search, String subjectName) {
        pickSubject(search, subjectName);
        search.findViewById(R.id.enrollment_button2_id).performClick();
    }

    private void pickSubject(EnrollmentSearchScreen search, String subjectName) {
        Spinner subject = findSpinnerWith(search.findViewById(R.id.search_container_id), subjectName);
        subject.setSelection(((ArrayAdapter<Object>) subject.getAdapter()).getPosition(subjectName));
        app.runTasks();
    }

    /** Taps Swap on the summary, confirms it and runs the swap. */
    private void confirmSwap(SwapScreen summary) {
        summary.findViewById(R.id.swap_yes_button_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
    }

    /** Checks the row's radio button. */
    private static void checkRow(ListActivity list, int row) {
        list.getListAdapter().getView(row, null, list.getListView()).findViewById(R.id.radio_selected_id).performClick();
    }

    /** Checks the row's radio button, taps the action and opens the screen it starts. */
    private <T extends Activity> T choose(ListActivity list, int row, int action) {
        checkRow(list, row);
        list.findViewById(action).performClick();
        app.runTasks();
        return app.startNext(list);
    }

    @Test
    public void enrollmentsOfTermThenSearchAndEnroll() {
        EnrollmentScreen screen = openRegistration();
        Spinner terms = screen.findViewById(R.id.enrollment_spinner_id);
        assertEquals("Spring 2027", terms.getSelectedItem().toString());
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(screen.getListAdapter()));

        openActions(screen).findViewById(R.id.enrollment_search_container_id).performClick();
        ClassesScreen classes = searchSubject(screen, "Chemistry");
        String criteria = app.server().getBodies("/enrollment/search").get(0);
        assertTrue(criteria, criteria.contains("\"subject\":\"CHEM\"") && criteria.contains("\"termNo\":\"2271\""));
        assertEquals(List.of("General Chemistry I", "General Chemistry I"), rowTitles(classes.getListAdapter()));

        EnrollmentDetailScreen detail = choose(classes, 0, R.id.enrollment_action_container_id);
        assertEquals("SA", detail.getIntent().getStringExtra("com.dub.app.class.enroll"));
        assertTrue(app.texts(detail.getWindow().getDecorView()).contains("General Chemistry I"));
        String details = shadowOf((WebView) detail.findViewById(R.id.news_detail_description_id)).getLastLoadDataWithBaseURL().data;
        assertTrue(details, details.contains("Class Number:</b></u></font> 12001"));

        // the schedule now lists the class
        detail.findViewById(R.id.view_schedule_container_id).performClick();
        EnrollmentScreen schedule = app.startNext(detail);
        assertEquals(List.of("Cell Biology", "Calculus II", "General Chemistry I"), rowTitles(schedule.getListAdapter()));
    }

    /** A course number typed in the class search is sent with the subject: only that course's sections are listed. */
    @Test
    public void searchByCourseNumber() {
        EnrollmentScreen screen = openRegistration();
        openActions(screen).findViewById(R.id.enrollment_search_container_id).performClick();
        EnrollmentSearchScreen search = app.startNext(screen);
        pickSubject(search, "Biology");
        ((EditText) findView(search.findViewById(R.id.search_container_id), v -> v instanceof EditText && v.isShown()))
                .setText("2020L");
        search.findViewById(R.id.enrollment_button2_id).performClick();
        ClassesScreen classes = app.startNext(search);
        assertEquals(List.of("Microbiology Lab", "Microbiology Lab", "Microbiology Lab"), rowTitles(classes.getListAdapter()));
    }

    /** Two loads of the term's enrollments (the screen can start a second before the first ends) list each class once. */
    @Test
    public void repeatedEnrollmentLoadListsEachClassOnce() {
        EnrollmentScreen screen = openRegistration();
        for (int load = 0; load < 2; load++) {
            new EnrollmentsTask(screen, app.server().url("/enrollment"), "2271", true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        app.runTasks();
        assertEquals(2, PushNotificationStateStore.downloadList.size());
    }

    /**
     * The shopping cart: classes added from two searches are listed in the cart (back on the
     * enrollment screen, which keeps its cart); enrolling in one from the cart takes it out.
     */
    @Test
    public void cartListsAddedClassesAndEnrollsFromIt() {
        EnrollmentScreen screen = openRegistration();
        openActions(screen).findViewById(R.id.enrollment_search_container_id).performClick();
        EnrollmentDetailScreen added = choose(searchSubject(screen, "Chemistry"), 0, R.id.classes_add_shoppingcart_container_id);
        assertEquals("SASC", added.getIntent().getStringExtra("com.dub.app.class.enroll"));
        added.findViewById(R.id.add_another_class_container_id).performClick();
        choose(searchSubject(added, "Biology"), 1, R.id.classes_add_shoppingcart_container_id);

        openActions(screen).findViewById(R.id.enrollment_shoppingcart_container_id).performClick();
        EnrollmentClassesScreen cart = app.startNext(screen);
        assertEquals(List.of("General Chemistry I", "Microbiology"), rowTitles(cart.getListAdapter()));

        EnrollmentDetailScreen enrolled = choose(cart, 0, R.id.enrollment_action_container_id);
        assertEquals("SA", enrolled.getIntent().getStringExtra("com.dub.app.class.enroll"));
        openActions(screen).findViewById(R.id.enrollment_shoppingcart_container_id).performClick();
        assertEquals(List.of("Microbiology"), rowTitles(((EnrollmentClassesScreen) app.startNext(screen)).getListAdapter()));
    }

    /** A refused add to the cart shows the platform's reason, which it may send as a list. */
    @Test
    public void refusedCartAddShowsReason() {
        EnrollmentScreen screen = openRegistration();
        openActions(screen).findViewById(R.id.enrollment_search_container_id).performClick();
        ClassesScreen classes = searchSubject(screen, "Chemistry");
        app.server().failUnder("/enrollment/", CampusServer.Answer.ok(
                "{\"status\": {\"responseCode\": \"1\", \"responseMessage\": [\"Class is closed\"]}}"));
        checkRow(classes, 0);
        classes.findViewById(R.id.classes_add_shoppingcart_container_id).performClick();
        app.runTasks();
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.endsWith(": Class is closed"));
    }

    /** Dropping from the actions panel: a confirmed drop of one of the term's classes takes it off the schedule. */
    @Test
    public void dropEnrolledClass() {
        EnrollmentScreen screen = openRegistration();
        app.findText(openActions(screen), "Drop Classes").performClick();
        EnrollmentClassesScreen drop = app.startNext(screen);
        ListAdapter rows = drop.getListAdapter();
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(rows));

        rows.getView(0, null, drop.getListView()).findViewById(R.id.radio_selected_id).performClick();
        drop.findViewById(R.id.classes_drop_action_container_id).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        EnrollmentDetailScreen dropped = app.startNext(drop);
        assertEquals("SD", dropped.getIntent().getStringExtra("com.dub.app.class.enroll"));

        dropped.findViewById(R.id.view_schedule_container_id).performClick();
        EnrollmentScreen schedule = app.startNext(dropped);
        assertEquals(List.of("Calculus II"), rowTitles(schedule.getListAdapter()));
    }

    /** Swapping from the actions panel: an enrolled class is swapped for a section found by a search. */
    @Test
    public void swapEnrolledClass() {
        EnrollmentScreen screen = openRegistration();
        app.findText(openActions(screen), "Swap Classes").performClick();
        SwapClassesScreen swap = app.startNext(screen);
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(swap.getListAdapter()));

        checkRow(swap, 1);
        swap.findViewById(R.id.search_action_container_id).performClick();
        ClassesScreen sections = searchSubject(swap, "Mathematics");
        checkRow(sections, 1);
        app.runTasks();
        SwapScreen summary = app.startNext(sections);
        confirmSwap(summary);

        EnrollmentScreen schedule = app.startNext(summary);
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(schedule.getListAdapter()));
        View calculus = schedule.getListAdapter().getView(1, null, null);
        assertTrue(app.texts(calculus).toString(), app.texts(calculus).contains("6:00PM-7:15PM"));
    }

    /** Without the module's enableSwapClass the actions panel offers dropping classes but not swapping them. */
    @Test
    public void noSwapRowWhenSwapIsOff() {
        app.pointAt("/enrollment/no-swap-config.plist");
        View actions = openActions(openRegistration());
        app.findText(actions, "Drop Classes");
        assertFalse(app.texts(actions).contains("Swap Classes"));
    }

    /**
     * A class with co-requisites opens the co-requisite screen with its red notice, which lists
     * the co-requisite sections that have room at the student's campus and offers a filter by the
     * sections' campuses (named by the term's campus list); enrolling takes both classes.
     */
    @Test
    public void enrollWithCorequisite() {
        EnrollmentScreen screen = openRegistration();
        openActions(screen).findViewById(R.id.enrollment_search_container_id).performClick();
        CoReqClassesScreen coreq = choose(searchSubject(screen, "Biology"), 1, R.id.enrollment_action_container_id);
        Toast notice = ShadowToast.getLatestToast();
        assertEquals("This course has more than one component.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, ((ColorDrawable) notice.getView().getBackground()).getColor());
        assertEquals(List.of("Microbiology Lab"), rowTitles(coreq.getListAdapter()));
        coreq.findViewById(R.id.header_optional_view_id).performClick();
        SearchSelectorScreen campuses = app.startNext(coreq);
        assertEquals(List.of("All", "Downtown Center", "Main Campus"), app.texts(campuses.findViewById(android.R.id.list)));

        checkRow(coreq, 0);
        coreq.findViewById(R.id.enrollment_action_container_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        EnrollmentScreen schedule = app.startNext(coreq);
        assertEquals(List.of("Cell Biology", "Calculus II", "Microbiology", "Microbiology Lab"), rowTitles(schedule.getListAdapter()));
    }

    /**
     * Tablet: tapping Registration in the side bar shows the tablet enrollment screen with the
     * term's enrollments; a class chosen in the list is dropped from the header menu.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsEnrollmentsOfTermAndDropsOne() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        ListView enrolled = screen.findViewById(R.id.enrollment_courses_list_id);
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(enrolled.getAdapter()));

        // the user first answers No about the other class
        enrolled.getAdapter().getView(1, null, enrolled).findViewById(R.id.courses_list_item_id).performClick();
        app.runTasks();
        app.chooseFromHeaderMenu(screen, "Drop Classes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        enrolled.getAdapter().getView(0, null, enrolled).findViewById(R.id.courses_list_item_id).performClick();
        app.runTasks();
        app.chooseFromHeaderMenu(screen, "Drop Classes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        assertEquals(List.of("Calculus II"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: the header's search opens the class search for a result; its classes are listed in
     * the search tab, where the one tapped is added to the shopping cart from the header menu; the
     * cart tab lists it and enrolling from there puts it on the schedule.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSearchesAddsToCartAndEnrolls() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        ListView found = addFoundToCart(screen, "Chemistry", 0);
        assertEquals(List.of("General Chemistry I", "General Chemistry I"), rowTitles(found.getAdapter()));
        screen.findViewById(R.id.enrollment_shoppingcart_buttom_id).performClick();
        app.runTasks();
        ListView cart = screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        assertEquals(List.of("General Chemistry I"), rowTitles(cart.getAdapter()));

        ListView enrolled = enrollFirstInCart(screen, cart);
        assertEquals(List.of("Cell Biology", "Calculus II", "General Chemistry I"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: the enrollment screen opened with the term of a class search (the screen the search
     * names in its answer) shows the classes found in its search tab.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletOpenedWithSearchTermListsFoundClasses() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        screen.findViewById(R.id.header_search_view_id).performClick();
        EnrollmentSearchScreen search = app.startNext(screen);
        pickSubjectAndSearch(search, "Chemistry");
        TabletEnrollmentScreen opened = app.start(shadowOf(search).getResultIntent());
        ListView found = opened.findViewById(R.id.enrollment_search_classes_list_id);
        assertTrue(found.isShown());
        assertEquals(List.of("General Chemistry I", "General Chemistry I"), rowTitles(found.getAdapter()));
    }

    /**
     * Tablet: in the cart, a class with co-requisites checked beside another is refused with a
     * message that closes itself after 4.5 s; a confirmation opened meanwhile stays open.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletTimedCartWarningLeavesLaterDialogOpen() throws InterruptedException {
        TabletEnrollmentScreen screen = openTabletRegistration();
        addFoundToCart(screen, "Chemistry", 0);
        addFoundToCart(screen, "Biology", 1);
        screen.findViewById(R.id.enrollment_shoppingcart_buttom_id).performClick();
        app.runTasks();
        ListView cart = screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        assertEquals(List.of("General Chemistry I", "Microbiology"), rowTitles(cart.getAdapter()));
        cart.getAdapter().getView(0, null, cart).findViewById(R.id.selected_checkbox_id).performClick();
        cart.getAdapter().getView(1, null, cart).findViewById(R.id.selected_checkbox_id).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        app.chooseFromHeaderMenu(screen, "Enroll");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(warning != confirm && confirm.isShowing());
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertTrue(confirm.isShowing());
    }

    /**
     * Tablet: a class in the cart swaps an enrolled one. Back from the cart tab, the Enrollment tab
     * shows the enrolled classes only (the cart list stays hidden); the cart list gives way to the swap summary, which,
     * once confirmed, closes and leaves the enrollment screen listing the new class.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSwapsFromCart() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        addFoundToCart(screen, "Chemistry", 0);
        screen.findViewById(R.id.enrollment_shoppingcart_buttom_id).performClick();
        app.runTasks();
        screen.findViewById(R.id.enrollment_classes_buttom_id).performClick();
        app.runTasks();
        assertFalse(screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id).isShown());

        ListView enrolled = screen.findViewById(R.id.enrollment_courses_list_id);
        Intent toCart = swapFromCart(screen);
        ClassesScreen cart = app.start(toCart);
        checkRow(cart, 0);
        app.runTasks();
        Intent toSummary = app.nextStarted(cart);
        assertTrue(cart.isFinishing());
        SwapScreen summary = app.start(toSummary);
        confirmSwap(summary);
        assertTrue(summary.isFinishing());
        // the cart list hands the summary's answer on to the screen that opened the list
        assertTrue((toSummary.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        shadowOf(screen).receiveResult(toCart, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        app.runTasks();
        assertEquals(List.of("Cell Biology", "General Chemistry I"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: Back, or the header's back arrow, on the swap's cart list (a window of its own)
     * closes the list; the tablet home and its Registration screen stay.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletBackFromSwapCartKeepsRegistration() {
        app.logIn("student1", "secret1");
        ActivityGroup home = (ActivityGroup) app.startHome();
        TabletEnrollmentScreen screen = app.openSideBarModule(home, "Registration");
        addFoundToCart(screen, "Chemistry", 0);
        ClassesScreen cart = app.start(swapFromCart(screen));
        cart.onBackPressed();
        assertTrue(cart.isFinishing());
        assertFalse(home.isFinishing());
        cart = app.start(swapFromCart(screen));
        cart.findViewById(R.id.action_header_navigation_id).performClick();
        assertTrue(cart.isFinishing());
        assertFalse(home.isFinishing());
    }

    /**
     * Tablet: swapping an enrolled class for a class with a co-requisite from the cart: the lab is
     * picked on the tablet's co-requisite list, the summary follows, and once confirmed the
     * enrollment screen lists the new class and its lab.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSwapsFromCartToClassWithCorequisite() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        addFoundToCart(screen, "Biology", 1);
        Intent toCart = swapFromCart(screen);
        ClassesScreen cart = app.start(toCart);
        checkRow(cart, 0);
        app.runTasks();
        TabletCoReqClassesScreen coreq = app.startNext(cart);
        assertEquals(List.of("Microbiology Lab"), rowTitles(coreq.getListAdapter()));
        checkRow(coreq, 0);
        coreq.findViewById(R.id.enrollment_action_container_id).performClick();
        // the answers reach the screen that opened the cart list, as the side bar hands them on a device
        shadowOf(screen).receiveResult(toCart, shadowOf(coreq).getResultCode(), shadowOf(coreq).getResultIntent());
        app.runTasks();
        SwapScreen summary = app.startNext(screen);
        confirmSwap(summary);
        shadowOf(screen).receiveResult(toCart, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        app.runTasks();
        ListView enrolled = screen.findViewById(R.id.enrollment_courses_list_id);
        assertEquals(List.of("Cell Biology", "Microbiology", "Microbiology Lab"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: a class with a related class number whose auto-enroll flag is "N" and which has no
     * related-class flag is enrolled from the cart as a class without co-requisites is.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletEnrollsFromCartClassWithRelatedNumberButNoFlags() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        addFoundToCart(screen, "Physics", 0);
        screen.findViewById(R.id.enrollment_shoppingcart_buttom_id).performClick();
        app.runTasks();
        ListView enrolled = enrollFirstInCart(screen, screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id));
        assertEquals(List.of("Cell Biology", "Calculus II", "General Physics I"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: an enrolled class is swapped through the class search for a class with a related
     * class number whose auto-enroll flag is "N" and which has no related-class flag: checking it
     * in the found classes opens the swap summary, and the swap puts it on the schedule.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSwapsFromSearchForClassWithRelatedNumberButNoFlags() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        chooseSwapSource(screen, DialogInterface.BUTTON_NEGATIVE);
        EnrollmentSearchScreen search = app.startNext(screen);
        pickSubjectAndSearch(search, "Physics");
        TabletEnrollmentScreen opened = app.start(shadowOf(search).getResultIntent());
        ListView found = opened.findViewById(R.id.enrollment_search_classes_list_id);
        found.getAdapter().getView(0, null, found).findViewById(R.id.selected_checkbox_id).performClick();
        app.runTasks();
        Intent toSummary = app.nextStarted(opened);
        SwapScreen summary = app.start(toSummary);
        confirmSwap(summary);
        shadowOf(opened).receiveResult(toSummary, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        app.runTasks();
        ListView enrolled = opened.findViewById(R.id.enrollment_courses_list_id);
        assertEquals(List.of("Cell Biology", "General Physics I"), rowTitles(enrolled.getAdapter()));
    }

    /**
     * Tablet: when the cart's class details fail to load, checking a cart class and unchecking it
     * again leaves the screen open with nothing checked.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletUnchecksCartClassAfterFailedDetailLoad() {
        TabletEnrollmentScreen screen = openTabletRegistration();
        addFoundToCart(screen, "Chemistry", 0);
        app.server().failUnder("/enrollment/", new CampusServer.Answer(503, null));
        screen.findViewById(R.id.enrollment_shoppingcart_buttom_id).performClick();
        app.runTasks();
        assertEquals(screen.getString(R.string.msg_network), ShadowToast.getTextOfLatestToast());
        ListView cart = screen.findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        cart.getAdapter().getView(0, null, cart).findViewById(R.id.selected_checkbox_id).performClick();
        cart.getAdapter().getView(0, null, cart).findViewById(R.id.selected_checkbox_id).performClick();
        assertFalse(screen.isFinishing());
        assertFalse(((CheckBox) cart.getAdapter().getView(0, null, cart).findViewById(R.id.selected_checkbox_id)).isChecked());
    }

    /**
     * Tablet: swaps the enrolled class in the list's second row for one from the shopping cart;
     * returns the intent that opens the cart list.
     */
    private Intent swapFromCart(TabletEnrollmentScreen screen) {
        chooseSwapSource(screen, DialogInterface.BUTTON_POSITIVE);
        return app.nextStarted(screen);
    }

    /**
     * Tablet: on the Enrollment tab, picks the enrolled class in the list's second row, chooses
     * Swap Classes from the header menu and answers where the replacement comes from with the
     * dialog's button (positive: the shopping cart, negative: class search).
     */
    private void chooseSwapSource(TabletEnrollmentScreen screen, int button) {
        screen.findViewById(R.id.enrollment_classes_buttom_id).performClick();
        app.runTasks();
        ListView enrolled = screen.findViewById(R.id.enrollment_courses_list_id);
        enrolled.getAdapter().getView(1, null, enrolled).findViewById(R.id.courses_list_item_id).performClick();
        app.runTasks();
        app.chooseFromHeaderMenu(screen, "Swap Classes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        app.runTasks();
    }

    /**
     * Tablet: taps the cart's first class, enrolls in it from the header menu and returns the
     * Enrollment tab's list.
     */
    private ListView enrollFirstInCart(TabletEnrollmentScreen screen, ListView cart) {
        cart.getAdapter().getView(0, null, cart).findViewById(R.id.courses_list_item_id).performClick();
        app.runTasks();
        app.chooseFromHeaderMenu(screen, "Enroll");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        screen.findViewById(R.id.enrollment_classes_buttom_id).performClick();
        app.runTasks();
        return screen.findViewById(R.id.enrollment_courses_list_id);
    }

    /**
     * Tablet: searches the subject from the header, adds the class found in the row to the
     * shopping cart from the header menu and returns the search tab's list.
     */
    private ListView addFoundToCart(TabletEnrollmentScreen screen, String subjectName, int row) {
        screen.findViewById(R.id.header_search_view_id).performClick();
        Intent searching = app.nextStarted(screen);
        EnrollmentSearchScreen search = app.start(searching);
        pickSubjectAndSearch(search, subjectName);
        // on a device the side bar (an ActivityGroup) hands the result to the embedded screen that
        // asked for it; Robolectric keeps no embedded id with the request, so it goes to the screen here
        shadowOf(screen).receiveResult(searching, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        app.runTasks();
        ListView found = screen.findViewById(R.id.enrollment_search_classes_list_id);
        found.getAdapter().getView(row, null, found).findViewById(R.id.courses_list_item_id).performClick();
        app.runTasks();
        app.chooseFromHeaderMenu(screen, "Add To Shopping Cart");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        return found;
    }

    private static Spinner findSpinnerWith(View view, String option) {
        return (Spinner) findView(view, v -> v instanceof Spinner && ((Spinner) v).getAdapter() instanceof ArrayAdapter
                && ((ArrayAdapter<Object>) ((Spinner) v).getAdapter()).getPosition(option) >= 0);
    }

    /** The first view under the view (itself included) that matches. */
    private static View findView(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
