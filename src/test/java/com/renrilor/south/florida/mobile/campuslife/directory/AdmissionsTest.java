package com.renrilor.south.florida.mobile.campuslife.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.ui.AdmissionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AdmissionsTeamDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletAdmissionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Admissions lists the team feed (a tap opens the member's page) and mails the request form
 * built from the config's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmissionsTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void teamFeedAndRequestForm() {
        HomeScreen home = (HomeScreen) app.startHome();
        // openModule returns the started intent, which must name the admissions screen.
        Intent intent = app.openModule(home, "Admissions");
        assertEquals(AdmissionsScreen.class.getName(), intent.getComponent().getClassName());
        AdmissionsScreen screen = app.start(intent);
        View root = screen.getWindow().getDecorView();
        app.findText(root, "Undergraduate Admissions");
        app.findText(root, "Meet the Team");
        // the screen has no menu: its header shows no menu button
        assertFalse(screen.findViewById(R.id.header_overflow_view_id).isShown());

        ListView team = root.findViewById(android.R.id.list);
        // every member shows, though the list sits in the screen's scroll view
        assertEquals(List.of("Maria Alvarez", "Counselor, Northern Counties", "James Okafor", "Transfer Counselor"),
                app.texts(team));
        // The first row is Maria Alvarez. startNext starts the intent the click queued.
        team.getChildAt(0).performClick();
        AdmissionsTeamDetailScreen member = app.startNext(screen);
        app.findText(member.getWindow().getDecorView(), "Maria Alvarez");

        app.findText(root, "Request Information");
        List<EditText> fields = new ArrayList<>();
        collectFields(root, fields);
        // The config gives three fields, in tree order. Only two are filled, so the third stays
        // empty.
        assertEquals(3, fields.size());
        fields.get(0).setText("Ann Lee");
        fields.get(1).setText("ann@example.org");
        root.findViewById(R.id.button_id).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = app.nextStarted(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:admissions@campus.example", mail.getDataString());
        assertEquals("Information request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body has one "label : value" line per field, each preceded by a newline. An empty
        // field still gives its label.
        assertEquals("\nName : Ann Lee\nEmail : ann@example.org\nIntended Major : ",
                String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)));
    }

    /**
     * Tablet: the side bar's admissions screen shows the team feed in a grid, its texts readable on
     * their cells; a member's page opens in the panel and its back arrow returns to the grid, which
     * opens another member's page on a tap.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsTeamGrid() {
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletAdmissionsScreen screen = app.openSideBarModule(home, "Admissions");
        GridView team = screen.findViewById(R.id.admissions_grid_id);
        assertEquals(List.of("Maria Alvarez", "Counselor, Northern Counties", "James Okafor", "Transfer Counselor"),
                app.texts(team));
        for (String text : app.texts(team)) {
            TextView view = app.findText(team, text);
            // at least the contrast that large text needs to be read
            assertTrue(text, ColorUtils.calculateContrast(view.getCurrentTextColor(), backgroundBehind(view)) >= 3);
        }

        // Position 1 is the second member, James Okafor. Each cell shows two texts.
        team.performItemClick(team.getChildAt(1), 1, team.getItemIdAtPosition(1));
        app.runTasks();
        ViewGroup panel = home.findViewById(R.id.activityContainer);
        View page = panel.getChildAt(0);
        app.findText(page, "James Okafor");
        page.findViewById(R.id.action_header_navigation_id).performClick();
        app.runTasks();
        // The back arrow puts the very same admissions window back into the panel, not a new one.
        assertSame(screen.getWindow().getDecorView(), panel.getChildAt(0));
        // the grid that came back takes a touch on another member
        app.tap(home, app.findText(team, "Maria Alvarez"));
        assertNotSame(screen.getWindow().getDecorView(), panel.getChildAt(0));
        app.findText(panel.getChildAt(0), "Maria Alvarez");
    }

    /** The colour of the nearest plain-colour background under the view. */
    private static int backgroundBehind(View view) {
        // Walks up the parents until a plain colour background is found; the contrast is checked
        // against that colour.
        while (!(view.getBackground() instanceof ColorDrawable)) {
            view = (View) view.getParent();
        }
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void collectFields(View view, List<EditText> fields) {
        // Fields are collected in tree order, so index 0 is the first field on screen.
        if (view.getId() == R.id.admissions_request_edittext) {
            fields.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
