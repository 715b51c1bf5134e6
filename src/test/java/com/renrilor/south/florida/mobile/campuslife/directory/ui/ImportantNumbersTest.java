/*
 * Drives the important numbers module through the shared app rule on a phone layout and on a
 * tablet layout, checking the listed names and numbers and then what a tap on one row shows. On
 * the phone, the home screen's module row yields an intent that the test starts itself, and the
 * row click leads to a separate detail screen. On the tablet, the side bar opens the screen
 * directly, and the tapped entry's details show in the same window once queued tasks run. Both
 * tests expect the same three entries in the same order.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletImportantNosScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The important numbers module lists the server's vCards by name, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the home list lays out a row for every module
public class ImportantNumbersTest {

    /**
     * JUnit makes a new test instance, and so a new rule, for each test method.
     */
    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void listsNumbersAndOpensDetail() {
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Important Numbers");
        // The target class is checked before the screen is started, so a wrong module mapping
        // fails here and not at a later cast.
        assertEquals(ImportantNosScreen.class.getName(), open.getComponent().getClassName());

        ImportantNosScreen screen = app.start(open);
        ListView list = screen.findViewById(android.R.id.list);
        List<String> texts = app.texts(list);
        // The flat list holds two texts per row, name then number, so three rows give six entries;
        // the texts passed as message show the actual list on failure.
        assertEquals(texts.toString(), List.of("Admissions Office", "+1 813 555 0133", "Counseling Center",
                "+1 813 555 0122", "University Police", "+1 813 555 0111"), texts);

        // Child 2 is the third laid-out row, the fifth and sixth texts above, which is University
        // Police.
        View police = list.getChildAt(2).findViewById(R.id.list_item_id);
        police.performClick();
        ImportantNoDetailScreen detail = app.startNext(screen);
        List<String> detailTexts = app.texts(detail.getWindow().getDecorView());
        // containsAll ignores order and any other texts on the screen; the number carries its WORK
        // label.
        assertTrue(detailTexts.toString(), detailTexts.containsAll(List.of("University Police", "WORK +1 813 555 0111",
                "police@campus.example.edu")));
    }

    /** Tablet: the side bar's important numbers list the vCards, and a tap shows the number beside the list. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsNumbersAndShowsOne() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletImportantNosScreen screen = app.openSideBarModule(home, "Important Numbers");
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(List.of("Admissions Office", "+1 813 555 0133", "Counseling Center", "+1 813 555 0122",
                "University Police", "+1 813 555 0111"), app.texts(list));

        // Again the third row, University Police.
        list.getChildAt(2).findViewById(R.id.list_item_id).performClick();
        // The detail pane is filled by queued work, so tasks must run before the window's texts
        // are read.
        app.runTasks();
        List<String> texts = app.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("WORK +1 813 555 0111", "police@campus.example.edu")));
    }
}
