package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEnrollmentScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J7: enrollment, a private module: the term's current enrollments, a class search and an enroll request. */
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

    @Test
    public void enrollmentsOfTermThenSearchAndEnroll() {
        app.logIn("student1", "secret1");
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Registration");
        assertEquals(EnrollmentScreen.class.getName(), open.getComponent().getClassName());

        EnrollmentScreen screen = app.start(open);
        Spinner terms = screen.findViewById(R.id.enrollment_spinner_id);
        assertEquals("Spring 2027", terms.getSelectedItem().toString());
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(screen.getListAdapter()));

        screen.findViewById(R.id.enrollment_search_container_id).performClick();
        EnrollmentSearchScreen search = app.startNext(screen);
        Spinner subject = findSpinnerWith(search.findViewById(R.id.search_container_id), "Chemistry");
        subject.setSelection(((ArrayAdapter<Object>) subject.getAdapter()).getPosition("Chemistry"));
        app.runTasks();
        search.findViewById(R.id.enrollment_button2_id).performClick();

        ClassesScreen classes = app.startNext(search);
        String criteria = app.server().getBodies("/enrollment/search").get(0);
        assertTrue(criteria, criteria.contains("\"subject\":\"CHEM\"") && criteria.contains("\"termNo\":\"2271\""));
        ListAdapter found = classes.getListAdapter();
        assertEquals(2, found.getCount());
        View first = found.getView(0, null, classes.getListView());
        assertEquals("General Chemistry I", ((TextView) first.findViewById(R.id.courses_list_item_text1_id)).getText().toString());

        first.findViewById(R.id.radio_selected_id).performClick();
        classes.findViewById(R.id.enrollment_action_container_id).performClick();
        app.runTasks();
        Intent enrolled = app.nextStarted(classes);
        assertEquals(EnrollmentDetailScreen.class.getName(), enrolled.getComponent().getClassName());
        assertEquals("SA", enrolled.getStringExtra("com.dub.app.class.enroll"));
        EnrollmentDetailScreen detail = app.start(enrolled);
        assertTrue(app.texts(detail.getWindow().getDecorView()).contains("General Chemistry I"));
        String details = shadowOf((WebView) detail.findViewById(R.id.news_detail_description_id)).getLastLoadDataWithBaseURL().data;
        assertTrue(details, details.contains("Class Number:</b></u></font> 12001"));
    }

    /** Dropping: the drop list shows the term's enrollments; a confirmed drop of one reaches the server. */
    @Test
    public void dropEnrolledClass() {
        app.logIn("student1", "secret1");
        HomeScreen home = (HomeScreen) app.startHome();
        EnrollmentScreen screen = app.start(app.openModule(home, "Registration"));
        screen.findViewById(R.id.enrollment_drop_container_id).performClick();
        EnrollmentClassesScreen drop = app.startNext(screen);
        ListAdapter rows = drop.getListAdapter();
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(rows));

        rows.getView(0, null, drop.getListView()).findViewById(R.id.radio_selected_id).performClick();
        drop.findViewById(R.id.classes_drop_action_container_id).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();
        Intent dropped = app.nextStarted(drop);
        assertEquals(EnrollmentDetailScreen.class.getName(), dropped.getComponent().getClassName());
        assertEquals("SD", dropped.getStringExtra("com.dub.app.class.enroll"));
    }

    /** Tablet: the side bar's routing swaps the enrollment screen for the tablet one, which lists the term's enrollments. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsEnrollmentsOfTerm() {
        app.logIn("student1", "secret1");
        app.skipOnboarding();
        Activity splash = app.startSplash();
        Intent open = TabletHelper.redirectIntent(splash, new Intent(splash, EnrollmentScreen.class)
                .putExtra("com.dub.app.vanilla.module_private", true));
        assertEquals(TabletEnrollmentScreen.class.getName(), open.getComponent().getClassName());

        TabletEnrollmentScreen screen = app.start(open);
        ListView enrolled = screen.findViewById(R.id.enrollment_courses_list_id);
        assertEquals(List.of("Cell Biology", "Calculus II"), rowTitles(enrolled.getAdapter()));
    }

    private static Spinner findSpinnerWith(View view, String option) {
        if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof ArrayAdapter
                && ((ArrayAdapter<Object>) ((Spinner) view).getAdapter()).getPosition(option) >= 0) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinnerWith(((ViewGroup) view).getChildAt(i), option);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
