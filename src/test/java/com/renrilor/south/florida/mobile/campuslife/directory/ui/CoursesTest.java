package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.directory.AppTestSupport;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletSideBarActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A logged-in user opens Courses, sees the term's courses, opens one course's tabs, its items'
 * detail screens and class map, and replies in a discussion thread (the reply reaches the server
 * as JSON and shows under the post).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal") // a tall phone: the home list shows every module row
public class CoursesTest {

    @Rule public AppTestSupport app = new AppTestSupport();

    @Test
    public void coursesListCourseTabsAndThreadReply() throws Exception {
        CoursesDetailScreen detail = openCourse();
        View detailRoot = detail.getWindow().getDecorView();
        List<String> texts = app.texts(detailRoot);
        // The detail screen's texts must include the tab titles and items from several tabs at
        // once.
        assertTrue(texts.toString(), texts.containsAll(List.of("Roster", "Grades", "Announcements", "Assignments",
                "Discussions", "Lab safety quiz due Friday", "Welcome to BIO 101", "Midterm exam", "Your Grade: 88",
                "Cell structure worksheet", "Lab report 3")));

        showTab(detailRoot, "Discussions");
        clickRow(app.findText(detailRoot, "Photosynthesis questions"));
        ThreadDiscussionScreen thread = app.startNext(detail);
        View threadRoot = thread.getWindow().getDecorView();
        assertTrue(app.texts(threadRoot).containsAll(List.of("Photosynthesis questions", "Light reactions")));

        View post = app.findText(threadRoot, "Light reactions");
        // The row's list_item_fragment_id view holds the click that opens the reply screen.
        while (post.getId() != R.id.list_item_fragment_id) {
            post = (View) post.getParent();
        }
        post.performClick();
        app.runTasks();
        PostThreadDiscussionScreen reply = app.startNext(thread);
        ((EditText) reply.findViewById(R.id.reply_discussion_text_id)).setText("  From splitting water.  ");
        reply.findViewById(R.id.reply_to_discussion).performClick();
        app.runTasks();

        List<String> bodies = app.server().getBodies("/courses/BIO101-01/discussions2");
        // Exactly one body: the reply is sent once.
        assertEquals(bodies.toString(), 1, bodies.size());
        JSONObject sent = new JSONObject(bodies.get(0));
        // The typed text has spaces at both ends; the body must arrive trimmed.
        assertEquals("From splitting water.", sent.getString("body"));
        // The thread and message ids are the replied post's, and the title is that post's title.
        assertEquals("t-100", sent.getString("threadId"));
        assertEquals("m-1", sent.getString("messageId"));
        assertEquals("Light reactions", sent.getString("title"));
        // the platform saves the reply under the post, with the user as author, and the post's list shows it
        List<String> replies = app.texts(reply.getWindow().getDecorView());
        // The reply shows with the logged-in user's name as author.
        assertTrue(replies.toString(), replies.containsAll(List.of("From splitting water.", "Sam Student")));
    }

    /**
     * An instructor of the course (by its roster) gets the discussions tab's new-thread button; the
     * posted thread shows in the tab's next listing.
     */
    @Test
    public void instructorStartsThread() {
        // alovelace is on the course roster as instructor.
        CoursesDetailScreen detail = openCourse("alovelace");
        View detailRoot = detail.getWindow().getDecorView();
        showTab(detailRoot, "Discussions");
        View newThread = detail.findViewById(R.id.header_reply_discussion_view_id);
        // The new-thread button shows only for an instructor.
        assertTrue(newThread.isShown());
        newThread.performClick();
        app.runTasks();
        PostThreadDiscussionDetailScreen post = app.startNext(detail);
        ((EditText) post.findViewById(R.id.new_discussion_title_id)).setText("Midterm review");
        ((EditText) post.findViewById(R.id.new_discussion_body_id)).setText("Questions for Friday's session.");
        post.findViewById(R.id.header_optional_view_id).performClick();
        app.runTasks();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();

        List<String> texts = app.texts(detailRoot);
        // The new thread is listed together with the existing one.
        assertTrue(texts.toString(), texts.containsAll(List.of("Midterm review", "Photosynthesis questions")));
    }

    /**
     * The all-courses grade list in read/unread selection mode: a tap on a row's text flips its
     * grade's mark both ways.
     */
    @Test
    public void selectionModeTapFlipsReadMark() {
        app.logIn("sstudent", "secret");
        HomeScreen home = (HomeScreen) app.startHome();
        home.findViewById(R.id.home_dashboard_button_id).performClick();
        app.runTasks();
        DashboardScreen dashboard = app.startNext(home);
        // the screen drops taps within a second of the last one (of the clock's start here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tile = app.findText(dashboard.getWindow().getDecorView(), "Grades");
        // The tap goes to the tile's container, the view that takes the click.
        while (tile.getId() != R.id.grid_item_container_id) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        app.runTasks();
        CoursesGradesScreen grades = app.startNext(dashboard);
        View root = grades.getWindow().getDecorView();
        // Midterm exam starts unread.
        assertTrue(unreadMarkShown(root, "Midterm exam"));

        // The fab turns on read/unread selection mode; the taps below only flip marks in this
        // mode.
        grades.findViewById(R.id.dashboard_courses_fab).performClick();
        app.runTasks();
        // The first tap marks the grade read; the second marks it unread again.
        textPart(root, "Midterm exam").performClick();
        app.runTasks();
        assertFalse(unreadMarkShown(root, "Midterm exam"));
        textPart(root, "Midterm exam").performClick();
        app.runTasks();
        assertTrue(unreadMarkShown(root, "Midterm exam"));
    }

    /** The text part (title and detail lines) of the course list row that shows the title. */
    private View textPart(View root, String title) {
        View text = app.findText(root, title);
        while (text.getId() != R.id.list_item_fragment_id) {
            text = (View) text.getParent();
        }
        return text;
    }

    private boolean unreadMarkShown(View root, String title) {
        // The read mark is a sibling of the text part, under the same row.
        return ((View) textPart(root, title).getParent()).findViewById(R.id.list_read_image_id).isShown();
    }

    @Test
    public void courseItemsOpenTheirDetails() {
        CoursesDetailScreen detail = openCourse();
        View detailRoot = detail.getWindow().getDecorView();

        // The announcement row is tapped without choosing a tab.
        clickRow(app.findText(detailRoot, "Lab safety quiz due Friday"));
        CourseAnnouncementDetailScreen announcement = app.startNext(detail);
        assertTrue(app.texts(announcement.getWindow().getDecorView()).contains("Lab safety quiz due Friday"));

        showTab(detailRoot, "Assignments");
        clickRow(app.findText(detailRoot, "Cell structure worksheet"));
        CoursesAssignmentsDetailScreen assignment = app.startNext(detail);
        List<String> texts = app.texts(assignment.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Cell structure worksheet"));

        showTab(detailRoot, "Roster");
        texts = app.texts(detailRoot);
        assertTrue(texts.toString(), texts.containsAll(List.of("Ada Lovelace", "alovelace", "Sam Student")));
        clickRow(app.findText(detailRoot, "Sam Student"));
        DirectoryDetailScreen person = app.startNext(detail);
        texts = app.texts(person.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Sam Student", "sstudent@mail.campus.example.edu")));

        // the course meets in a building of the maps module, so the header's map button shows
        View map = detail.findViewById(R.id.header_maps_gps_button_id);
        assertTrue(map.isShown());
        map.performClick();
        app.runTasks();
        CoursesMapScreen mapScreen = app.startNext(detail);
        assertTrue(app.texts(mapScreen.getWindow().getDecorView()).contains("Class Locations"));
    }

    /**
     * Tablet: the side bar's Courses row opens the tablet courses screen, which shows the first
     * course (the others are in its course chooser) with its tabs side by side and the details
     * pane beside them; a person tapped in the Roster shows there with the directory's profile.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsCourses() {
        app.logIn("sstudent", "secret");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletCoursesScreen screen = app.openSideBarModule(home, "Courses");
        View root = screen.getWindow().getDecorView();
        List<String> texts = app.texts(root);
        assertTrue(texts.toString(), texts.containsAll(List.of("BIO 101 - Introduction to Biology", "Fall 2026",
                "Lab safety quiz due Friday", "Midterm exam", "Sam Student", "Cell structure worksheet",
                "Photosynthesis questions")));
        View details = screen.findViewById(R.id.detailscontainer);
        // A width above zero shows the details pane is laid out beside the tabs.
        assertTrue(details.getWidth() > 0);

        showTab(root, "Roster");
        clickRow(app.findText(root, "Sam Student"));
        // The person's profile opens in the details pane, not as a new screen.
        texts = app.texts(details);
        assertTrue(texts.toString(), texts.containsAll(List.of("Sam Student", "sstudent@mail.campus.example.edu")));

        // an assignment's details end in its save-to-calendar action, its words on the banner colour
        showTab(root, "Assignments");
        TextView save = app.findText(details, "Save to Calendar");
        Drawable footer = screen.findViewById(R.id.course_detail_footer_id).getBackground();
        // The footer is a plain colour, and the text colour must differ from it so the words can
        // be read.
        assertTrue(footer instanceof ColorDrawable && ((ColorDrawable) footer).getColor() != save.getCurrentTextColor());
    }

    /** Tablet: a reply to a thread's post, sent from the discussion pane, shows under the post. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletThreadReply() {
        TabletCoursesScreen screen = openTabletThread("Photosynthesis questions");
        View details = screen.findViewById(R.id.detailscontainer);
        textPart(details, "Light reactions").performClick();
        app.runTasks();
        ((EditText) screen.findViewById(R.id.reply_discussion_text_id)).setText("Chlorophyll absorbs light.");
        screen.findViewById(R.id.reply_to_discussion).performClick();
        app.runTasks();

        List<String> texts = app.texts(details);
        assertTrue(texts.toString(), texts.containsAll(List.of("Chlorophyll absorbs light.", "Sam Student")));
    }

    /** Tablet: a titled post added to a thread shows in the thread's listing once the user confirms it was sent. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletThreadPost() {
        TabletCoursesScreen screen = openTabletThread("Photosynthesis questions");
        // This subheader button opens the new post form in the pane.
        screen.findViewById(R.id.subheader_optional_view_id).performClick();
        ((EditText) screen.findViewById(R.id.new_discussion_title_id)).setText("Stomata");
        ((EditText) screen.findViewById(R.id.new_discussion_body_id)).setText("How do they open?");
        // subheader_search_view_id sends the post here.
        screen.findViewById(R.id.subheader_search_view_id).performClick();
        app.runTasks();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runTasks();

        View posts = app.findText(screen.findViewById(R.id.detailscontainer), "Light reactions");
        // The climb goes to the list that holds the posts, so both titles are read from one
        // listing.
        while (!(posts instanceof AbsListView)) {
            posts = (View) posts.getParent();
        }
        assertTrue(app.texts(posts).toString(), app.texts(posts).containsAll(List.of("Stomata", "Light reactions")));
    }

    /** Tablet: logs in, opens Courses from the side bar and the thread in the Discussions tab. */
    private TabletCoursesScreen openTabletThread(String title) {
        app.logIn("sstudent", "secret");
        TabletSideBarActivity home = (TabletSideBarActivity) app.startHome();
        TabletCoursesScreen screen = app.openSideBarModule(home, "Courses");
        View root = screen.getWindow().getDecorView();
        showTab(root, "Discussions");
        clickRow(app.findText(root, title));
        return screen;
    }

    /** Taps the list row that holds the view, as a user's tap on a list row does. */
    private void clickRow(View view) {
        View row = view;
        // The climb stops at the list's direct child. Only that child has a position in the list.
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick runs the list's item click listener with the row's position and id; a
        // click on the row alone does not.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Tasks run so the screen the item opens has started before the caller looks for it.
        app.runTasks();
    }

    /** Logs in, opens Courses from home, checks the term's course list and opens BIO 101. */
    private CoursesDetailScreen openCourse() {
        return openCourse("sstudent");
    }

    /** Logs in as the user, opens Courses from home, checks the term's course list and opens BIO 101. */
    private CoursesDetailScreen openCourse(String user) {
        app.logIn(user, "secret");
        HomeScreen home = (HomeScreen) app.startHome();
        Intent open = app.openModule(home, "Courses");
        // Courses opens CoursesScreen from the home module row.
        assertEquals(CoursesScreen.class.getName(), open.getComponent().getClassName());

        CoursesScreen courses = app.start(open);
        View root = courses.getWindow().getDecorView();
        List<String> texts = app.texts(root);
        // the meeting days, as Banner's one-letter codes give them (R = Thursday)
        assertTrue(texts.toString(), texts.containsAll(List.of("Fall 2026", "BIO 101 - Introduction to Biology",
                "Instructors: Ada Lovelace", "MonWed", "HIST 210 - World History", "TueThu")));

        // The course row is found by its tag, not by the text view, which takes no click.
        rowOf(app.findText(root, "BIO 101 - Introduction to Biology")).performClick();
        return app.startNext(courses);
    }

    /** Taps the course tab with the title. */
    private void showTab(View root, String title) {
        // the tab strip drops taps within a second of the last one (of the clock's start here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tab = app.findText(root, title);
        // Climbs to the tab view with the click listener; the title text itself may have none.
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        app.runTasks();
    }

    /** The list row (tagged with its course) that holds the view. */
    private static View rowOf(View view) {
        // Course rows are tagged with their CourseEntry. The climb needs such a row above the
        // view.
        while (!(view.getTag() instanceof Courses.CourseEntry)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
