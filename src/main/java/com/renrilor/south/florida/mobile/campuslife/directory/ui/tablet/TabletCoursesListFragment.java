/*
 * Shows one course's sections (roster, grades, announcements, assignments and discussions) as the
 * five pages of a tablet ViewPager that cannot be swiped, driven by a column of tappable
 * containers beside it. onActivityCreated reads the module settings, builds the pager adapter and
 * runs configureSections, which picks the visible sections and the first tab. It then either
 * handles a pending push action or opens that first tab. Taps arrive in onClick, which loads a
 * section URL into its cached page fragment, switches page and highlights the matching container,
 * while header buttons toggle the filter, read/unread edit mode and the maps shortcut. Static
 * fields hold the current course, the section visibility flags and the grades-selected state for
 * the whole class, and TabletCoursesScreen.pushActionId is cleared once it has been handled.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Assignments;
import com.c.a.courses.ClassRoster;
import com.c.a.courses.Courses;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.VCard;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.AppConstants;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesAssignmentsDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DirectoryDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.AnnouncementsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.AssignmentsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.DiscussionsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.GradesListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.RoasterListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.ThreadedDiscussionsListFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.EnablePagingViewPager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Listens to its own pager's page changes and to clicks on every container, header button and list
 * row wired in this class, so onClick dispatches on the view id.
 */
public class TabletCoursesListFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set in onAttach by casting the host activity, so the host must implement ActivityListener.
     * It is used to switch the loading indicator on and off and to forward the bookstore and
     * new-thread actions upward.
     */
    private ActivityListener activityListener;
    /**
     * Stays null until onActivityCreated. Public methods that check it return early, and the
     * others run inside a try/catch that prints any exception.
     */
    private CoursesPagerAdapter pagerAdapter;
    /**
     * configureSections only ever sets this to true from the showDefaultGradeValue setting;
     * nothing in this class sets it back to false.
     */
    public static boolean showDefaultGrade;
    /**
     * Becomes true when the private setting is blank or "true", because parseBooleanFlag is called
     * with a default of true. Every page fragment receives it on creation and on each loadSection
     * call.
     */
    public static boolean isPrivate;

    /**
     * Read from the url setting in onActivityCreated. Click handlers and setCourse build their
     * section URLs from it, while the pager adapter builds its first URLs from
     * TabletCoursesScreen.baseUrl.
     */
    private String baseUrl;

    /**
     * Tracks whether the grades tab is the active one, so the loading indicator only changes on a
     * transition. Entering grades calls setLoading(false), and leaving grades for another section
     * calls setLoading(true).
     */
    private static boolean gradesSelected;
    /**
     * Refreshed from PushNotificationStateStore.selectedCourseEntry in onActivityCreated and
     * setCourse. Every URL builder, badge and maps check reads it.
     */
    public static Courses.CourseEntry currentCourse;

    /**
     * Compared case-insensitively, so "TRUE" and "True" both count as true in parseBooleanFlag.
     */
    protected static String trueValue = "true";

    // view pager, index and number of pages
    private int selectedIndex;
    /**
     * The five pages fit within this limit of 6, so the ViewPager keeps every page fragment it has
     * created attached instead of destroying distant ones.
     */
    private final int offscreenPageLimit = 6;
    /**
     * Paging is turned off in onActivityCreated, so pages change only through setCurrentItem calls
     * from clicks, push handling and course changes.
     */
    private EnablePagingViewPager viewPager = null;
    
    public static boolean isAvatarShown(){
    	
	    // The setting is read twice. The result is true only when the value is present and
	    // Boolean.parseBoolean accepts it, meaning it equals "true" in any letter case.
	    if(ModuleConfig.calendarSettings.getResource().getString("showAvatar") != null
	            && Boolean.parseBoolean(ModuleConfig.calendarSettings.getResource().getString("showAvatar")))
	    	return true;
	    
	    return false;
	    
    }

    /**
     * These five flags are set to true in configureSections for each enabled section and are never
     * cleared there. They gate badges, push routing and the layout weights of the containers.
     */
    public static boolean rosterVisible;
    public static boolean assignmentsVisible;
    public static boolean discussionsVisible;
    public static boolean gradesVisible;
    public static boolean announcementsVisible;

    /**
     * Returns the default only for a blank value; any other text is true only when it equals
     * "true" ignoring case. For example, "" with a default of true gives true, "TRUE" gives true
     * and "yes" gives false.
     */
    public static boolean parseBooleanFlag(
            final String stringValue,
            final boolean defaultValue
    ) {
        if (CommonUtils.isBlank(stringValue)) {
            return defaultValue;
        }
        return trueValue.equalsIgnoreCase(stringValue);
    }

    /**
     * -1 means no tab has been chosen yet. configureSections fills it with the first enabled
     * section it checks, and handlePushAction overwrites it with the tab a push opened.
     */
    private int initialTab = -1;
    /**
     * Recomputed from the course's IsInstructor value on every course load. It is one of the
     * conditions for showing the discussions footer.
     */
    private boolean isInstructor = false;
    /**
     * Comes from the postReplyDiscussionsDisabled setting, with false when blank. When true, it
     * keeps the discussions footer hidden.
     */
    private boolean postReplyDisabled = false;

    /**
     * Highlights the container for index 0 roster, 1 grades, 2 announcements, 3 assignments or 4
     * discussions, and shows every other container in the normal color. Any other index, such as
     * -1, leaves all of them normal, and the bookstore entry is never highlighted. If any step
     * throws, for example because a view is missing from the activity layout, the exception is
     * printed and the remaining steps, badge refresh included, are skipped.
     */
    private void updateActionBar(int index) {

        try {

            int selectedColor = Style.getTextButtonFocusColor(getActivity());
            int normalColor = Style.getActionbarOverflowColor(getActivity());

            // Each unselected icon gets its own filter that multiplies by the normal color. The
            // added color is black, whose color channels are zero, so only the multiply has an
            // effect.
            LightingColorFilter rosterColor = new LightingColorFilter(normalColor, Color.BLACK);
            LightingColorFilter gradesColor = new LightingColorFilter(normalColor, Color.BLACK);
            LightingColorFilter announcementsColor = new LightingColorFilter(normalColor, Color.BLACK);
            LightingColorFilter assignmentsColor = new LightingColorFilter(normalColor, Color.BLACK);
            LightingColorFilter discussionsColor = new LightingColorFilter(normalColor, Color.BLACK);
            LightingColorFilter bookstoreColor = new LightingColorFilter(normalColor, Color.BLACK);

            // One shared filter for the selected icon: it multiplies by the focus color and adds
            // nothing. The switch below assigns it to exactly one of the icon variables.
            LightingColorFilter filter = new LightingColorFilter(selectedColor, 0);

            TextView rosterText = (TextView) getActivity().findViewById(
                    R.id.roaster_action_text_id);
            rosterText.setTextColor(normalColor);

            TextView gradesText = (TextView) getActivity().findViewById(
                    R.id.grades_action_text_id);
            gradesText.setTextColor(normalColor);

            TextView announcementsText = (TextView) getActivity().findViewById(
                    R.id.announcements_action_text_id);
            announcementsText.setTextColor(normalColor);

            TextView assignmentsText = (TextView) getActivity().findViewById(
                    R.id.assignments_action_text_id);
            assignmentsText.setTextColor(normalColor);

            TextView discussionsText = (TextView) getActivity().findViewById(
                    R.id.discussions_action_text_id);
            discussionsText.setTextColor(normalColor);

            TextView buyBooksText = (TextView) getActivity().findViewById(
                    R.id.buybooks_action_text_id);
            buyBooksText.setTextColor(normalColor);

            // The footer is hidden on every call and shown again below only for the discussions
            // tab.
            View footer = getActivity().findViewById(
                    R.id.discussions_details_footer_id);
            footer.setVisibility(View.GONE);

            View threadFooter = getActivity().findViewById(
                    R.id.discussions_details_footer_id);
            threadFooter.setVisibility(View.GONE);

            // The text color is reset above before this switch runs, so switching tabs never
            // leaves two labels highlighted.
            switch (index) {

                case 0:
                    rosterText.setTextColor(selectedColor);
                    rosterColor = filter;
                    break;
                case 1:
                    gradesText.setTextColor(selectedColor);
                    gradesColor = filter;
                    break;
                case 2:
                    announcementsText.setTextColor(selectedColor);
                    announcementsColor = filter;
                    break;
                case 3:
                    assignmentsText.setTextColor(selectedColor);
                    assignmentsColor = filter;
                    break;
                case 4:
                    discussionsText.setTextColor(selectedColor);
                    discussionsColor = filter;
                    // The footer reappears only when threaded discussions are in use, the user is
                    // an instructor and replies are not disabled; if any one of these is false it
                    // stays hidden.
                    if (PushNotificationStateStore.isEditMode && isInstructor && !postReplyDisabled)
                        threadFooter.setVisibility(View.VISIBLE);
                    break;
            }

            ImageView rosterImage = (ImageView) getActivity().findViewById(
                    R.id.roaster_action_image_id);
            // Each icon is loaded fresh from resources, given its filter and set on its ImageView,
            // so the tint always matches the switch above.
            Drawable rosterImageDrawable = getResources().getDrawable(
                    R.drawable.img_ico_roster);
            rosterImageDrawable.setColorFilter(rosterColor);
            rosterImage.setImageDrawable(rosterImageDrawable);

            ImageView gradesImage = (ImageView) getActivity().findViewById(
                    R.id.grades_action_image_id);
            Drawable gradesImageDrawable = getResources().getDrawable(
                    R.drawable.img_ico_grades);
            gradesImageDrawable.setColorFilter(gradesColor);
            gradesImage.setImageDrawable(gradesImageDrawable);

            ImageView announcementsImage = (ImageView) getActivity()
                    .findViewById(R.id.announcements_action_image_id);
            Drawable announcementsImageDrawable = getResources().getDrawable(
                    R.drawable.img_ico_announcements);
            announcementsImageDrawable.setColorFilter(announcementsColor);
            announcementsImage.setImageDrawable(announcementsImageDrawable);

            ImageView assignmentsImage = (ImageView) getActivity()
                    .findViewById(R.id.assignments_action_image_id);
            Drawable assignmentsImageDrawable = getResources().getDrawable(
                    R.drawable.img_ico_assignments);
            assignmentsImageDrawable.setColorFilter(assignmentsColor);
            assignmentsImage.setImageDrawable(assignmentsImageDrawable);

            ImageView discussionsImage = (ImageView) getActivity()
                    .findViewById(R.id.discussions_action_image_id);
            Drawable discussionsImageDrawable = getResources().getDrawable(
                    R.drawable.img_ico_dicussions);
            discussionsImageDrawable.setColorFilter(discussionsColor);
            discussionsImage.setImageDrawable(discussionsImageDrawable);

            ImageView bookstoreImage = (ImageView) getActivity().findViewById(
                    R.id.buybooks_action_image_id);
            Drawable bookstoreImageDrawable = getResources().getDrawable(
                    R.drawable.tab_ic_bookstore);
            bookstoreImageDrawable.setColorFilter(bookstoreColor);
            bookstoreImage.setImageDrawable(bookstoreImageDrawable);

            // The new-forum icon gets one fixed color, whatever tab is selected.
            LightingColorFilter newForumColor = new LightingColorFilter(
                    Color.parseColor("#555555"), 0);
            ImageView newForumImage = (ImageView) getActivity().findViewById(
                    R.id.new_forum_action_image_id);
            Drawable newForumDrawable = getResources().getDrawable(
                    R.drawable.ic_action_new);
            newForumDrawable.setColorFilter(newForumColor);
            newForumImage.setImageDrawable(newForumDrawable);

            // The labels are reloaded from string resources on every call.
            rosterText.setText(getString(R.string.roster));
            gradesText.setText(getString(R.string.grades));
            announcementsText.setText(getString(R.string.announcements));
            assignmentsText.setText(getString(R.string.assignments));
            discussionsText.setText(getString(R.string.discussions));
            buyBooksText.setText(getString(R.string.buybooks));

            // Badges are refreshed after highlighting. The grades, assignments and discussions
            // badges return early when their section is hidden.
            updateGradesBadge();
            updateAnnouncementsBadge();
            updateAssignmentsBadge();
            updateDiscussionsBadge();
        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }

    }

    /**
     * Assigned only in setupFilterView; until then setFilterVisible does nothing.
     */
    private ImageView filterView;

    /**
     * Picks the header filter icon and leaves the view hidden. The filter index stored under
     * courses_filter_selected_item chooses an icon from courses_filter_array; when tabNumber is 0
     * the roster key and roster_filter_array are used instead. A blank or non-numeric stored value
     * gives index 0, and a null icon from loadIcon keeps icon_filter_all. For example, a stored
     * "3" selects entry 3, and a stored "x" selects entry 0.
     */
    private void setupFilterView(int tabNumber) {

        int normalColor = Style.getActionbarOverflowColor(getActivity());
        LightingColorFilter filter = new LightingColorFilter(normalColor, 0);

        filterView = (ImageView) getActivity().findViewById(R.id.header_filter_view_id);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_filter_all);
        int recentCoursesIndex = 0;
        String recentCoursesStr = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
        if(!CommonUtils.isBlank(recentCoursesStr)){
            try{
                recentCoursesIndex = Integer.parseInt(recentCoursesStr);
            }
            catch(NumberFormatException e){
                recentCoursesIndex = 0;
            }
        }

        Drawable coursesFilterIcon = FilterUtilsKt.loadIcon(getActivity(), "courses_filter_array", recentCoursesIndex);
        if(coursesFilterIcon != null){
            drawable = coursesFilterIcon;
        }

        // Only 0 is treated as the roster tab; every other tabNumber keeps the courses icon chosen
        // above.
        if(tabNumber == 0) {
            drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_filter_all);
            recentCoursesIndex = 0;

            recentCoursesStr = PropertyStore.getInstance().getProperty("com.dub.app.courses_roaster_filter_selected_item");
            if (!CommonUtils.isBlank(recentCoursesStr)) {
                try {
                    recentCoursesIndex = Integer.parseInt(recentCoursesStr);
                } catch (NumberFormatException e) {
                    recentCoursesIndex = 0;
                }
            }

            coursesFilterIcon = FilterUtilsKt.loadIcon(getActivity(), "roaster_filter_array", recentCoursesIndex);
            if(coursesFilterIcon != null){
                drawable = coursesFilterIcon;
            }
        }

        // The chosen icon is tinted with the action bar's overflow color before being shown.
        drawable.setColorFilter(filter);
        filterView.setImageDrawable(drawable);
        filterView.setOnClickListener(this);
        // Always left hidden here; callers such as setFilterVisible decide afterwards whether to
        // show it.
        filterView.setVisibility(View.GONE);

    }

    /**
     * For each enabled section, sets its static flag, gives its container a spoken description and
     * a click listener, and claims initialTab if no section has yet. It then sizes every
     * container, sets up the bookstore entry and filter icon, and highlights initialTab. Because
     * the flags are only ever set to true, a section enabled once stays marked visible on later
     * runs.
     */
    private void configureSections() {

        PlistDict plistDict = ModuleConfig.calendarSettings.getResource();

        // Blank counts as private here, unlike the other flags, which default to false.
        String privateString = plistDict.getString("private");
        if (parseBooleanFlag(privateString, true)) {
            isPrivate = true;
        }

        String announcementsString = plistDict.getString("announcementsvisible");
        if (parseBooleanFlag(announcementsString, false)) {
            announcementsVisible = true;
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.announcements_container_id);
            layout.setContentDescription(getString(R.string.announcements) + " ? " + getString(R.string.talkback_global_open_string));
            layout.setOnClickListener(this);

            // Sections are checked in the order announcements, assignments, discussions, grades,
            // roster, so the first enabled one in that order becomes the starting tab. For
            // example, with only grades and roster enabled, initialTab becomes 1.
            if (initialTab < 0) {
                initialTab = 2;
            }
        }

        String assignmentsString = plistDict.getString("assignmentsvisible");
        if (parseBooleanFlag(assignmentsString, false)) {
            assignmentsVisible = true;
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.assignments_container_id);
            layout.setContentDescription(getString(R.string.assignments) + " ? " + getString(R.string.talkback_global_open_string));
            layout.setOnClickListener(this);

            if (initialTab < 0) {
                initialTab = 3;
            }
        }

        String discussionsString = plistDict.getString("discussionsvisible");
        if (parseBooleanFlag(discussionsString, false)) {
            discussionsVisible = true;
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.discussions_container_id);
            layout.setContentDescription(getString(R.string.discussions) + " ? " + getString(R.string.talkback_global_open_string));
            layout.setOnClickListener(this);

            if (initialTab < 0) {
                initialTab = 4;
            }

            // The new-thread container receives a listener only when discussions are enabled.
            LinearLayout threadLayout = (LinearLayout) getActivity().findViewById(R.id.new_threaded_discussion_container_id);
            threadLayout.setOnClickListener(this);
        }

        String gradesString = plistDict.getString("gradesvisible");
        if (parseBooleanFlag(gradesString, false)) {
            gradesVisible = true;

            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.grades_container_id);
            layout.setContentDescription(getString(R.string.grades) + " ? " + getString(R.string.talkback_global_open_string));
            layout.setOnClickListener(this);

            if (initialTab < 0) {
                initialTab = 1;
            }
        }

        String rosterString = plistDict.getString("rostervisible");
        if (parseBooleanFlag(rosterString, false)) {
            rosterVisible = true;
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.roaster_container_id);
            layout.setContentDescription(getString(R.string.roster) + " ? " + getString(R.string.talkback_global_open_string));
            layout.setOnClickListener(this);

            if (initialTab < 0) {
                initialTab = 0;
            }
        }

        String showDefaultGradeString = plistDict.getString("showDefaultGradeValue");
        if (parseBooleanFlag(showDefaultGradeString, false)) {
            showDefaultGrade = true;
        }

        // A height of 0 with weight 0 collapses a container to nothing. Weight 1 gives each shown
        // container an equal share of the column's height.
        LinearLayout.LayoutParams rosterGradesAnnouncementsHiddenLayoutParams =
                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);

        LinearLayout.LayoutParams visibleLayoutParams =
                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        // These announcements parameters carry the same values as visibleLayoutParams.
        LinearLayout.LayoutParams announcementsCustomParams =
                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        if (!rosterVisible) {
            getActivity().findViewById(R.id.roaster_container_id)
                    .setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
        } else {
            getActivity().findViewById(R.id.roaster_container_id)
                    .setLayoutParams(visibleLayoutParams);
        }


        if (!gradesVisible) {
            getActivity().findViewById(R.id.grades_container_id)
                    .setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
        } else {
            getActivity().findViewById(R.id.grades_container_id)
                    .setLayoutParams(visibleLayoutParams);
        }

        if (!announcementsVisible) {
            getActivity().findViewById(R.id.announcements_container_id)
                    .setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
        } else {
            getActivity().findViewById(R.id.announcements_container_id)
                    .setLayoutParams(announcementsCustomParams);
        }

        if (!assignmentsVisible) {
            getActivity().findViewById(R.id.assignments_container_id)
                    .setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
        } else {
            getActivity().findViewById(R.id.assignments_container_id).setLayoutParams(
                    visibleLayoutParams);
        }

        if (!discussionsVisible) {
            getActivity().findViewById(R.id.discussions_container_id)
                    .setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
        } else {
            getActivity().findViewById(R.id.discussions_container_id).setLayoutParams(
                    visibleLayoutParams);
        }

        LinearLayout buyBooksContainer = (LinearLayout)getActivity()
                .findViewById(R.id.buybooks_container_id);

        // The bookstore container is shown and clickable only when the course's term is active
        // today and purchased textbooks are enabled.
        boolean isBookstoreActive = isBookstoreActive();

        if (isBookstoreActive && buyBooksContainer != null) {
            buyBooksContainer.setLayoutParams(visibleLayoutParams);
            buyBooksContainer.setOnClickListener(this);
        } else {
            buyBooksContainer.setLayoutParams(rosterGradesAnnouncementsHiddenLayoutParams);
            buyBooksContainer.setOnClickListener(null);
        }

        // setupFilterView only distinguishes 0 from other values, so 2 here just means "not
        // roster".
        int tabNumber = 0;

        if(initialTab != 0){
            tabNumber = 2;
        }

        setupFilterView(tabNumber);

        // The filter is hidden when grades is the starting tab and shown otherwise, with the
        // roster icon set when the roster is first.
        setFilterVisible(initialTab == 1 ? false : true, initialTab == 0 ? 0 : 2);

        // Highlights the starting tab; if no section is enabled, initialTab is -1 and no container
        // is highlighted.
        updateActionBar(initialTab);
    }

    /**
     * Restores the default header: hides the check-all box and secondary header, shows the title
     * and left sidebar button, then decides again whether the maps button should appear. Runs on
     * every page change and course change.
     */
    private void resetHeader() {

        getActivity().findViewById(R.id.cbCheckAll).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_title_id).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.tvHeader).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sidebar_header_button_left_id).setVisibility(View.VISIBLE);

        updateMapsButton();

    }

    /**
     * Unlike the other badge methods, this one does not check its section's visibility flag. A
     * zero unread count clears the badge background; otherwise count_shape is tinted with the
     * badge color using SRC_IN, so only the shape's opaque pixels take the color, and a shadow is
     * added. Only the background and shadow change here; the count text is not set in this method.
     */
    private void updateAnnouncementsBadge() {

        if (currentCourse == null) {
            return;
        }

        int unreadCount = NotificationCounter.countNewAnnouncements(currentCourse.getSectionId(), getActivity());
        TextView countView = (TextView) getActivity().findViewById(R.id.announcements_count);
        if (countView == null) {
            return;
        }
        if (unreadCount == 0) {
            countView.setBackgroundDrawable(null);
            countView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.count_shape);
            int badgeBackgroundColor = Style.getModuleBadgeBackgroundColor(getActivity());
            drawable.setColorFilter(badgeBackgroundColor, PorterDuff.Mode.SRC_IN);
            countView.setBackgroundDrawable(drawable);


            int shadowColor = Style.getTextModuleIconShadowColor(getActivity());

            countView.setShadowLayer(0.1f, 0.0f, 0.0f, shadowColor);
        }
    }

    /**
     * Same badge styling as announcements, but it returns early when grades are hidden.
     */
    private void updateGradesBadge() {

        if (currentCourse == null || !gradesVisible) {
            return;
        }

        int unreadCount = NotificationCounter.countNewGrades(currentCourse.getSectionId(), getActivity());
        TextView countView = (TextView) getActivity().findViewById(R.id.grades_count);
        if (countView == null) {
            return;
        }
        if (unreadCount == 0) {
            countView.setBackgroundDrawable(null);
            countView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.count_shape);
            int badgeBackgroundColor = Style.getModuleBadgeBackgroundColor(getActivity());
            drawable.setColorFilter(badgeBackgroundColor, PorterDuff.Mode.SRC_IN);
            countView.setBackgroundDrawable(drawable);


            int shadowColor = Style.getTextModuleIconShadowColor(getActivity());

            countView.setShadowLayer(0.1f, 0.0f, 0.0f, shadowColor);
        }
    }

    /**
     * Same badge styling, returning early when assignments are hidden.
     */
    private void updateAssignmentsBadge() {

        if (currentCourse == null || !assignmentsVisible) {
            return;
        }

        int unreadCount = NotificationCounter.countNewAssignments(currentCourse.getSectionId(), getActivity());
        TextView countView = (TextView) getActivity().findViewById(R.id.assignments_count);
        if (countView == null) {
            return;
        }
        if (unreadCount == 0) {
            countView.setBackgroundDrawable(null);
            countView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.count_shape);
            int badgeBackgroundColor = Style.getModuleBadgeBackgroundColor(getActivity());
            drawable.setColorFilter(badgeBackgroundColor, PorterDuff.Mode.SRC_IN);
            countView.setBackgroundDrawable(drawable);


            int shadowColor = Style.getTextModuleIconShadowColor(getActivity());

            countView.setShadowLayer(0.1f, 0.0f, 0.0f, shadowColor);
        }
    }

    /**
     * Counts discussion topics in threaded mode and plain discussions otherwise, matching the
     * fragment type the adapter creates for that mode.
     */
    private void updateDiscussionsBadge() {

        if (currentCourse == null || !discussionsVisible) {
            return;
        }

        String sectionId = currentCourse.getSectionId();

        int unreadCount = 0;
        if (PushNotificationStateStore.isEditMode) {
            unreadCount = NotificationCounter.countNewDiscussionTopics(sectionId, getActivity());
        } else {
            unreadCount = NotificationCounter.countNewDiscussions(sectionId, getActivity());
        }
        TextView countView = (TextView) getActivity().findViewById(R.id.discussions_count);
        if (countView == null) {
            return;
        }
        if (unreadCount == 0) {
            countView.setBackgroundDrawable(null);
            countView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.count_shape);
            int badgeBackgroundColor = Style.getModuleBadgeBackgroundColor(getActivity());
            drawable.setColorFilter(badgeBackgroundColor, PorterDuff.Mode.SRC_IN);
            countView.setBackgroundDrawable(drawable);


            int shadowColor = Style.getTextModuleIconShadowColor(getActivity());

            countView.setShadowLayer(0.1f, 0.0f, 0.0f, shadowColor);
        }
    }

    /**
     * Takes the building id from the first meeting's location and scans the entries stored for the
     * course's term in sortedCoursesByTerm, stopping at the first whose X-D-BLDG-ID equals it
     * ignoring case. A null course, a blank building id or no entries for the term all give false.
     */
    private boolean hasMatchingBuilding() {
        boolean hasBuilding = false;

        if (currentCourse == null) {
            return hasBuilding;
        }

        String buildingId = null;
        SectionMeetings meetings = currentCourse.getMeetings();
        if (meetings != null) {
            SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();
            if (sectionMeetings != null) {
                RoomLocation loc = sectionMeetings[0].getLocation();
                if (loc != null) {
                    buildingId = loc.getBuildingId();
                }
            }
        }

        if (!CommonUtils.isBlank(buildingId)) {
            TreeSet<VCard.VCardEntry> buildings =
                    PushNotificationStateStore.sortedCoursesByTerm.get(currentCourse.getSectionTerm());
            if (buildings != null) {
                for (VCard.VCardEntry vcard : buildings) {
                    String dBuildingId = vcard.getString("X-D-BLDG-ID");
                    if (!CommonUtils.isBlank(dBuildingId) &&
                            dBuildingId.equalsIgnoreCase(buildingId)) {
                        hasBuilding = true;
                        break;
                    }
                }
            }
        }

        return hasBuilding;
    }

    /**
     * currentCourse is read without a null check, so a course must be set before this runs. The
     * button is hidden first and shown only when the first meeting has a non-blank building name
     * and hasMatchingBuilding finds that building among the term's entries.
     */
    private void updateMapsButton() {

        View mapsButton = getActivity().findViewById(R.id.header_optional_view_id);
        mapsButton.setVisibility(View.GONE);

        String buildingName = null;
        SectionMeetings meetings = currentCourse.getMeetings();
        if (meetings != null) {
            SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();
            if (sectionMeetings != null && sectionMeetings.length > 0) {
                RoomLocation loc = sectionMeetings[0].getLocation();
                if (loc != null) {
                    buildingName = loc.getBuildingName();
                }
            }
        }

        if (!CommonUtils.isBlank(buildingName) && hasMatchingBuilding()) {
            mapsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates page fragments lazily and caches them, so each position maps to one fragment for the
     * life of the adapter.
     */
    private class CoursesPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order of these titles fixes the page index of each section, and the titles double as
     * cache keys.
     */
    private final String[] titles = { getString(R.string.roster), getString(R.string.grades),
    		getString(R.string.announcements), getString(R.string.assignments), getString(R.string.discussions) };

        /**
         * Keyed by page title. Once a position's fragment is created, later calls return the same
         * instance, so the threaded or plain discussions type chosen at creation stays fixed even
         * if edit mode changes afterward.
         */
        private LinkedHashMap<String, BaseReadUnreadFragment> fragmentCache = new LinkedHashMap<String, BaseReadUnreadFragment>();

        /**
         * Returns the cached fragment or builds one from a URL formed from
         * TabletCoursesScreen.baseUrl and percent-encoded course values. With base B, path P and
         * term code T, grades loads B/P/grades?termcode=T, while the roster uses the section id
         * instead of the path and carries no term code. The third argument is true while a push
         * action id is pending. Positions outside 0 to 4 return null.
         */
        public BaseReadUnreadFragment getFragment(int position) {

            BaseReadUnreadFragment fragment;

            switch (position) {
                case 0:
                    if (fragmentCache.containsKey(titles[0])) {
                        return fragmentCache.get(titles[0]);
                    }
                    fragment = RoasterListFragment.newInstance(
                            TabletCoursesScreen.baseUrl + "/" +
                                    CommonUtils.percentEncode(currentCourse.getSectionId()) + "/roster",
                            isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                            currentCourse.getSectionId());
                    fragmentCache.put(titles[0], fragment);
                    break;
                case 1:
                    if (fragmentCache.containsKey(titles[1])) {
                        return fragmentCache.get(titles[1]);
                    }
                    fragment = GradesListFragment.newInstance(
                            TabletCoursesScreen.baseUrl + "/" +
                                    CommonUtils.percentEncode(currentCourse.getPath()) +
                                    "/grades?termcode=" +
                                    CommonUtils.percentEncode(currentCourse.getSectionTerm()),
                            isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                            currentCourse.getSectionId());
                    fragmentCache.put(titles[1], fragment);
                    break;
                case 2:
                    if (fragmentCache.containsKey(titles[2])) {
                        return fragmentCache.get(titles[2]);
                    }
                    fragment = AnnouncementsListFragment.newInstance(
                            TabletCoursesScreen.baseUrl + "/" +
                                    CommonUtils.percentEncode(currentCourse.getPath()) +
                                    "/announcements?termcode=" +
                                    CommonUtils.percentEncode(currentCourse.getSectionTerm()),
                            isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                            currentCourse.getSectionId());
                    fragmentCache.put(titles[2], fragment);
                    break;
                case 3:
                    if (fragmentCache.containsKey(titles[3])) {
                        return fragmentCache.get(titles[3]);
                    }
                    fragment = AssignmentsListFragment.newInstance(
                            TabletCoursesScreen.baseUrl + "/" +
                                    CommonUtils.percentEncode(currentCourse.getPath()) +
                                    "/assignments?termcode=" +
                                    CommonUtils.percentEncode(currentCourse.getSectionTerm()),
                            isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                            currentCourse.getSectionId());
                    fragmentCache.put(titles[3], fragment);
                    break;
                case 4:
                    if (fragmentCache.containsKey(titles[4])) {
                        return fragmentCache.get(titles[4]);
                    }
                    if (PushNotificationStateStore.isEditMode) {
                        fragment = ThreadedDiscussionsListFragment.newInstance(
                                TabletCoursesScreen.baseUrl + "/" +
                                        CommonUtils.percentEncode(currentCourse.getPath()) +
                                        "/discussions2?termcode=" +
                                        CommonUtils.percentEncode(currentCourse.getSectionTerm()),
                                isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                                currentCourse.getSectionId());
                        fragmentCache.put(titles[4], fragment);
                    } else {
                        fragment = DiscussionsListFragment.newInstance(
                                TabletCoursesScreen.baseUrl + "/" +
                                        CommonUtils.percentEncode(currentCourse.getPath()) +
                                        "/discussions?termcode=" +
                                        CommonUtils.percentEncode(currentCourse.getSectionTerm()),
                                isPrivate, !CommonUtils.isBlank(TabletCoursesScreen.pushActionId),
                                currentCourse.getSectionId());
                        fragmentCache.put(titles[4], fragment);
                    }
                    break;
                default:
                    return null;
            }
            return fragment;
        }

        /**
         * Leaves edit mode on the current tab.
         *
         * @return whether the tab was in edit mode
         */
        boolean exitEditModeForCurrent() {
            // The edit-mode flag is read before it is cleared, so the caller learns whether the
            // tab had been in edit mode.
            BaseReadUnreadFragment fragment = getFragment(selectedIndex);
            boolean result = fragment.isEditMode();
            fragment.setEditMode(false);

            updateMapsButton();

            // Grades and roster pages leave the filter hidden. Any other page shows it with the
            // non-roster icon and refreshes so its header banner is redrawn.
            if (fragment instanceof GradesListFragment) {
                setFilterVisible(false, 2);
            } else if (fragment instanceof RoasterListFragment) {
                setFilterVisible(false, 0);
            } else {
                setFilterVisible(true, 2);
				/*refresh header banner*/
                fragment.onRefresh();
            }
            return result;
        }

        /**
         * Receives the child fragment manager from onActivityCreated, so the page fragments are
         * nested inside this fragment.
         */
        CoursesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * The pager and the rest of this class go through the same cache, so they always work on
         * the same fragment instances.
         */
        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * The order of steps matters. isInstructor and postReplyDisabled must be set before
     * configureSections, because it calls updateActionBar, which uses both to decide on the
     * discussions footer. activityListener comes from onAttach, which runs before this method.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        baseUrl = ModuleConfig.calendarSettings.getResource().getString("url");

        currentCourse = PushNotificationStateStore.selectedCourseEntry;

        // Layout.
        pagerAdapter = new CoursesPagerAdapter(getChildFragmentManager());
        viewPager = (EnablePagingViewPager) getActivity().findViewById(
                R.id.pager);
        // Swiping is off, so users change sections only through the containers.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        isInstructor = false;
        if (currentCourse != null) {

            String isInstructorString = currentCourse.getString("IsInstructor");
            // isInstructor becomes true only when IsInstructor is non-blank and trims to "true" in
            // any letter case; for example, " True " counts.
            if (!(CommonUtils.isBlank(isInstructorString) ||
                    !"true".equalsIgnoreCase(isInstructorString.trim()))) {
                isInstructor = true;
            }

        }

        // Reset so that configureSections picks the starting tab from scratch.
        initialTab = -1;
        String postReplyDiscLockedString = ModuleConfig.calendarSettings.getResource().getString("postReplyDiscussionsDisabled");
        postReplyDisabled = parseBooleanFlag(postReplyDiscLockedString, false);

        configureSections();

        /*setup read unread button*/
        setupReadUnreadButton();

        // Grades opened first counts as a switch into grades, so the loading indicator is turned
        // off.
        if (initialTab == 1) {
            gradesSelected = true;
            activityListener.setLoading(false);
        }

        if (viewPager != null) {
            // A pending push action takes precedence over the configured starting tab.
            if (!CommonUtils.isBlank(TabletCoursesScreen.pushActionId)) {
                handlePushAction();
            } else {
                viewPager.setCurrentItem(initialTab, false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    /**
     * The course is taken from PushNotificationStateStore.selectedCourseEntry. Edit mode is left and
     * the header reset before the cached tabs reload, with the reload flag set to true.
     */
    public void setCourse(Courses.CourseEntry currentCourse) {
        try {
            // The method parameter is not used; the course always comes from the shared store.
            this.currentCourse = PushNotificationStateStore.selectedCourseEntry;
            pagerAdapter.exitEditModeForCurrent();

            // Edit mode is left before the header reset, so the maps and filter state do not
            // reflect the old course's editing.
            resetHeader();

            isInstructor = false;
            if (this.currentCourse != null) {

                String isInstructorString = this.currentCourse
                        .getString("IsInstructor");
                if (!(CommonUtils.isBlank(isInstructorString) || !"true"
                        .equalsIgnoreCase(isInstructorString.trim()))) {
                    isInstructor = true;
                }

            }

            // Every page is reloaded with the reload flag set to true for the new course. This
            // creates any page not built yet, and each cached fragment must implement
            // DiscussionCallbacks for the cast to succeed. A fragment matching none of the type
            // checks gets no URL and is not reloaded.
            for (int index = 0; index < pagerAdapter.getCount(); index++) {
                DiscussionCallbacks fragment = (DiscussionCallbacks) pagerAdapter.getFragment(index);

                String url = null;
                if (fragment instanceof RoasterListFragment) {
                    url = baseUrl + "/" +
                            CommonUtils.percentEncode(this.currentCourse.getSectionId()) +
                            "/roster";
                } else if (fragment instanceof GradesListFragment) {
                    url = baseUrl + "/" +
                            CommonUtils.percentEncode(this.currentCourse.getPath()) +
                            "/grades?termcode=" +
                            CommonUtils.percentEncode(this.currentCourse.getSectionTerm());
                } else if (fragment instanceof AnnouncementsListFragment) {
                    url = baseUrl + "/" +
                            CommonUtils.percentEncode(this.currentCourse.getPath()) +
                            "/announcements?termcode=" +
                            CommonUtils.percentEncode(this.currentCourse.getSectionTerm());
                } else if (fragment instanceof AssignmentsListFragment) {
                    url = baseUrl + "/" +
                            CommonUtils.percentEncode(this.currentCourse.getPath()) +
                            "/assignments?termcode=" +
                            CommonUtils.percentEncode(this.currentCourse.getSectionTerm());
                } else if (fragment instanceof DiscussionsListFragment) {
                    String discussions = "discussions";
                    // In threaded mode the discussions2 endpoint replaces discussions, as in the
                    // adapter.
                    if (PushNotificationStateStore.isEditMode) {
                        discussions = "discussions2";
                    }
                    url = baseUrl + "/" +
                            CommonUtils.percentEncode(this.currentCourse.getPath()) + "/" +
                            discussions + "?termcode=" +
                            CommonUtils.percentEncode(this.currentCourse.getSectionTerm());
                }

                if (!CommonUtils.isBlank(url)) {
                    fragment.loadSection(url, this.currentCourse.getSectionId(), true, isPrivate);
                }
            }

            // The starting tab is recomputed for the new course, and the section layout and
            // highlight are rebuilt.
            initialTab = -1;
            configureSections();

            // The loading indicator changes only on a grades transition: the new course starting
            // on grades turns it off, and leaving grades turns it back on.
            if (initialTab == 1) {
                gradesSelected = true;
                activityListener.setLoading(false);
            } else if (gradesSelected) {
                gradesSelected = false;
                activityListener.setLoading(true);
            }


            if (viewPager != null) {
                viewPager.setCurrentItem(initialTab, false);
            }

        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }
    }

    /**
     * Loads the URL into the page at index without forcing a reload, then switches to that page. A
     * grades page (index 1) is first marked as needing a refresh. A blank URL or a missing
     * fragment skips the load but still switches the page, and any exception is printed.
     */
    public void openTabUrl(String url, int index) {

        try {
            DiscussionCallbacks fragment = (DiscussionCallbacks) pagerAdapter.getFragment(index);

            if (fragment != null && !CommonUtils.isBlank(url)) {

                if(index == 1){
                    ((BaseReadUnreadFragment)fragment).setRefreshPending(true);
                }

                fragment.loadSection(url, currentCourse.getSectionId(), false, isPrivate);
            }

            if (viewPager != null) {
                viewPager.setCurrentItem(index, false);
            }
        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }

    }

    /**
     * Loads into the page without switching to it; the caller decides whether a reload is forced.
     */
    public void loadTabUrl(String url, boolean reload, int index) {

        try {
            DiscussionCallbacks fragment = (DiscussionCallbacks) pagerAdapter.getFragment(index);

            if (fragment != null && !CommonUtils.isBlank(url)) {
                fragment.loadSection(url, currentCourse.getSectionId(), reload, isPrivate);
            }

        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }

    }

    /**
     * Does nothing until setupReadUnreadButton has found the header view.
     */
    public void setUnreadVisible(boolean visible) {

        if (readUnreadView != null) {
            readUnreadView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Showing the filter rebuilds its icon for the tab first, with 0 for roster and any other
     * value for courses; hiding it only changes visibility.
     */
    public void setFilterVisible(boolean visible, int tabNumber) {

        if (filterView != null) {

            if (visible) {
                setupFilterView(tabNumber);
            }

            filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * selectedIndex still holds the previous page here, so the read/unread bar is removed from the
     * page being left before it is updated. It starts at 0, the default value of an int field.
     */
    @Override
    public void onPageSelected(int index) {

        // remove the read/unread bar
        BaseReadUnreadFragment prevFragment =
                (BaseReadUnreadFragment) pagerAdapter.getFragment(selectedIndex);
        prevFragment.teardownReadUnreadBar((FragmentActivity) getActivity());

        // update the footer
        if (index != 0) {
            BaseReadUnreadFragment fragment =
                    (BaseReadUnreadFragment) pagerAdapter.getFragment(index);
            fragment.setupReadUnreadBar((FragmentActivity) getActivity());
            fragment.onRefresh();
        }

        selectedIndex = index;
        resetHeader();
    }

    /**
     * Returns false when the pager has not been built, since there is no page to leave edit mode
     * on.
     */
    public boolean exitEditMode() {
        if (pagerAdapter != null) {
            return pagerAdapter.exitEditModeForCurrent();
        }
        return false;
    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }

    /**
     * Tells the page fragment its data changed without loading a URL; exceptions, such as a failed
     * cast, are printed.
     */
    public void refreshTab(int index) {

        try {
            DiscussionCallbacks fragment = (DiscussionCallbacks) pagerAdapter.getFragment(index);
            if (fragment != null) {
                fragment.onDataChanged();
            }
        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }

    }

    /**
     * The roster has no badge. Each badge is refreshed only when its section is visible.
     */
    public void refreshBadges() {

        if (gradesVisible) {
            updateGradesBadge();
        }

        if(announcementsVisible) {
            updateAnnouncementsBadge();
        }

        if (assignmentsVisible) {
            updateAssignmentsBadge();
        }

        if (discussionsVisible) {
            updateDiscussionsBadge();
        }

    }

    /**
     * Passes the scroll position to every page except the current one. getFragment creates any
     * page not yet built so that it receives the position as well.
     */
    public void scrollInactiveTabs(int position) {

        try {
            if (pagerAdapter != null) {
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    if (viewPager.getCurrentItem() != index) {
                        ((BaseReadUnreadFragment) pagerAdapter.getFragment(index)).onScrollTo(
                                position);
                    }
                }
            }
        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }
    }

    /**
     * Compares the pending push id, ignoring case, with entries 9, 1, 2 and 4 or 5 of
     * AppConstants.shortPrefixes to pick grades, announcements, assignments or discussions. A
     * match counts only when that section is visible. A match switches the page, sets the filter
     * and unread buttons, highlights the container, records initialTab and tracks the event.
     */
    public void handlePushAction() {
        try {
            if (!CommonUtils.isBlank(TabletCoursesScreen.pushActionId)) {
                if (gradesVisible && TabletCoursesScreen.pushActionId.equalsIgnoreCase(
                        AppConstants.shortPrefixes[9])) {

                    gradesSelected = true;
                    activityListener.setLoading(false);

                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, false);
                    }
                    // Grades hides the filter just as a tap on the grades container does.
                    setFilterVisible(false, 1);
                    setUnreadVisible(true);
                    updateActionBar(1);
                    initialTab = 1;

                    Analytics.getInstance().trackEvent(Analytics.GRADES);

                } else if (announcementsVisible && TabletCoursesScreen.pushActionId.equalsIgnoreCase(
                        AppConstants.shortPrefixes[1])) {

                    if (viewPager != null) {
                        viewPager.setCurrentItem(2, false);
                    }
                    setFilterVisible(true, 2);
                    setUnreadVisible(true);
                    updateActionBar(2);
                    initialTab = 2;

                    /*track event*/
                    Analytics.getInstance().trackEvent(Analytics.ANNOUNCEMENTS);


                } else if (assignmentsVisible && TabletCoursesScreen.pushActionId.equalsIgnoreCase(
                        AppConstants.shortPrefixes[2])) {

                    if (viewPager != null) {
                        viewPager.setCurrentItem(3, false);
                    }
                    // Any tab number other than 0 selects the courses filter icon, so 3 and 4
                    // behave like 2 here.
                    setFilterVisible(true, 3);
                    setUnreadVisible(true);
                    updateActionBar(3);
                    initialTab = 3;

                    /*track event*/
                    Analytics.getInstance().trackEvent(Analytics.ASSIGNMENTS);


                } else if (discussionsVisible && (TabletCoursesScreen.pushActionId.equalsIgnoreCase(
                        AppConstants.shortPrefixes[4])
                        || TabletCoursesScreen.pushActionId.equalsIgnoreCase(
                        AppConstants.shortPrefixes[5]))) {

                    if (viewPager != null) {
                        viewPager.setCurrentItem(4, false);
                    }
                    setFilterVisible(true, 4);
                    setUnreadVisible(true);
                    updateActionBar(4);
                    initialTab = 4;

				/*track event*/
                    Analytics.getInstance().trackEvent(Analytics.DISCUSSION_DETAIL);

                }

                // The id is cleared whether or not a branch matched, so a push action is handled
                // at most once.
                TabletCoursesScreen.pushActionId = null;
            }
        } catch (Exception e) {
            Throwable err = e;
			ThrowableExtension.printStackTrace(err);
        }
    }

    public boolean isBookstoreActive() {

        // Today's time is taken once, so every term is compared with the same instant.
        long today = Calendar.getInstance().getTimeInMillis();

        boolean isBookstoreActive = false;

        /* A term without id and dates matches through the selected term;
         * any other term must match the course's term code or description
         * and be running today.
         */
        if (currentCourse != null) {
            String sectionTermDescription =
                    (String) currentCourse.getString("SectionTermDescription");
            String sectionTermCode = currentCourse.getSectionTerm();

            // A course missing either its term code or its term description never activates the
            // bookstore.
            if (!CommonUtils.isBlank(sectionTermCode)
                    && !CommonUtils.isBlank(sectionTermDescription)) {
                try {

                    // Terms are checked in the order of sortedScreenItems, and the first one that
                    // passes ends the search. As an example of the date check, a term that ended
                    // 12 hours ago still passes, because its end plus one day lies 12 hours in the
                    // future.
                    for (CoursesScreen.CampusTerm item : PushNotificationStateStore.sortedScreenItems) {
                        // A term with no id and zero start and end is matched through
                        // TabletCoursesScreen.activeTermId. It is skipped when selectedTerm is
                        // blank or equals neither the course term code nor its description. Every
                        // other term is skipped when its id matches neither, when it starts after
                        // today, or when today is more than one day past its end. Because && binds
                        // tighter than || and ?: binds loosest, each branch groups as written.
                        if (CommonUtils.isBlank(item.termId)
                                && item.startMillis == 0L
                                && item.endMillis == 0L
                                ? CommonUtils.isBlank(TabletCoursesScreen.activeTermId) ||
                                !TabletCoursesScreen.activeTermId.equalsIgnoreCase(sectionTermCode)
                                && (CommonUtils.isBlank(sectionTermDescription) ||
                                !TabletCoursesScreen.activeTermId.equalsIgnoreCase(sectionTermDescription))
                                : !item.termId.equalsIgnoreCase(sectionTermCode)
                                && !item.termId.equalsIgnoreCase(sectionTermDescription)
                                || item.startMillis > today
                                || (item.endMillis + TimeUnit.DAYS.toMillis(1)) < today) {
                            continue;
                        }

                        // At least one term matched and is current for this course.
                        isBookstoreActive = true;
                        break;
                    }
                } catch (Exception e) {
                    Throwable err = e;
					ThrowableExtension.printStackTrace(err);
                }

            }
        }

        // A matching term is not enough on its own; purchased textbooks must also be enabled.
        return isBookstoreActive && TabletCoursesScreen.showPurchasedTextbooks;
    }

    /**
     * Found in setupReadUnreadButton; setUnreadVisible ignores calls until then.
     */
    private ImageView readUnreadView;

    /**
     * Finds the header read/unread button in the activity layout, routes its clicks to onClick,
     * tints it with the overflow color and shows it. The activity's views must already exist,
     * which is why it runs from onActivityCreated.
     */
    public void setupReadUnreadButton() {

        readUnreadView = (ImageView) getActivity().findViewById(R.id.header_readunread_view_id);
        readUnreadView.setOnClickListener(this);

        int normalColor = Style.getActionbarOverflowColor(getActivity());
        LightingColorFilter filter = new LightingColorFilter(normalColor, 0);

        Drawable drawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.markreadunread);
        drawable.setColorFilter(filter);
        readUnreadView.setImageDrawable(drawable);
        readUnreadView.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the page at selectedIndex, which onPageSelected keeps up to date.
     */
    public void refreshCurrentTab(){
        if(pagerAdapter != null){
            BaseReadUnreadFragment currentTabFragment = pagerAdapter.getFragment(selectedIndex);

            if(currentTabFragment != null) {
                currentTabFragment.onRefresh();
            }
        }
    }

    /**
     * Each section container sets the filter and unread buttons, updates the grades loading state,
     * opens the section's URL, highlights the container and tracks the tap. Announcements,
     * assignments and discussions also refresh the current page. The other ids forward to the
     * host, open detail screens or drive the header buttons.
     */
    @Override
    public void onClick(View v) {

        int buttonId = v.getId();

        switch (buttonId) {
            case R.id.roaster_container_id:
                setFilterVisible(false, 0);
                setUnreadVisible(false);
                // The loading indicator is turned back on only when leaving grades; repeated
                // roster taps do nothing to it.
                if (gradesSelected) {
                    gradesSelected = false;
                    activityListener.setLoading(true);
                }
                if (viewPager != null) {
                    openTabUrl(baseUrl + "/" +
                            CommonUtils.percentEncode(currentCourse.getSectionId()) + "/roster",
                            0);
                }
                updateActionBar(0);
                Analytics.getInstance().trackEvent(Analytics.ROSTER);
                break;
            case R.id.grades_container_id:
                setFilterVisible(false, 1);
                setUnreadVisible(true);
                // Entering grades turns the indicator off once; tapping grades again while already
                // on it changes nothing.
                if (!gradesSelected) {
                    gradesSelected = true;
                    activityListener.setLoading(false);
                }
                if (viewPager != null) {
                    openTabUrl(baseUrl + "/" +
                            CommonUtils.percentEncode(currentCourse.getPath()) +
                            "/grades?termcode=" +
                            CommonUtils.percentEncode(currentCourse.getSectionTerm()), 1);
                }
                updateActionBar(1);
                Analytics.getInstance().trackEvent(Analytics.GRADES);
                break;
            case R.id.announcements_container_id:
                setFilterVisible(true, 2);
                setUnreadVisible(true);
                if (gradesSelected) {
                    gradesSelected = false;
                    activityListener.setLoading(true);
                }
                if (viewPager != null) {
                    openTabUrl(baseUrl + "/" +
                            CommonUtils.percentEncode(currentCourse.getPath()) +
                            "/announcements?termcode=" +
                            CommonUtils.percentEncode(currentCourse.getSectionTerm()), 2);
                }
                updateActionBar(2);
                Analytics.getInstance().trackEvent(Analytics.ANNOUNCEMENTS);
                refreshCurrentTab();
                break;
            case R.id.assignments_container_id:
                setFilterVisible(true, 3);
                setUnreadVisible(true);
                if (gradesSelected) {
                    gradesSelected = false;
                    activityListener.setLoading(true);
                }
                if (viewPager != null) {
                    openTabUrl(baseUrl + "/" +
                            CommonUtils.percentEncode(currentCourse.getPath()) +
                            "/assignments?termcode=" +
                            CommonUtils.percentEncode(currentCourse.getSectionTerm()), 3);
                }
                updateActionBar(3);
                Analytics.getInstance().trackEvent(Analytics.ASSIGNMENTS);
                refreshCurrentTab();
                break;
            case R.id.discussions_container_id:
                setFilterVisible(true, 4);
                setUnreadVisible(true);
                if (gradesSelected) {
                    gradesSelected = false;
                    activityListener.setLoading(true);
                }
                if (viewPager != null) {
                    String discussions = "discussions";
                    if (PushNotificationStateStore.isEditMode) {
                        discussions = "discussions2";
                    }
                    openTabUrl(baseUrl + "/" +
                            CommonUtils.percentEncode(currentCourse.getPath()) + "/" +
                            discussions +
                            "?termcode=" +
                            CommonUtils.percentEncode(currentCourse.getSectionTerm()), 4);
                }
                updateActionBar(4);
                Analytics.getInstance().trackEvent(Analytics.DISCUSSIONS);
                refreshCurrentTab();
                break;
            case R.id.buybooks_container_id:
                activityListener.onSelectionChanged(TabletCoursesScreen.ACTION_BOOKSTORE);
                return;
            case R.id.new_threaded_discussion_container_id:
                activityListener.onItemAction(null, 6);//notify parent
                return;
            case R.id.list_text_id:

                // The clicked row's tag is cast to a roster entry; a row without a username only
                // shows a toast.
                ClassRoster.RosterEntry entry = (ClassRoster.RosterEntry) v.getTag();
                String userName = entry.getUserName();

                ModuleConfig.campusSettings.getResource();

                if (!CommonUtils.isBlank(userName)) {
                    Hashtable<String, Object> dict = new Hashtable<String, Object>();

                    String firstName = entry.getFirstName();
                    String lastName = entry.getLastName();
                    // Blank names become empty strings, so the preferred name can end in a space.
                    // For example, first name F with a blank last name gives "F ".
                    firstName = CommonUtils.isBlank(firstName) ? "" : firstName;
                    lastName = CommonUtils.isBlank(lastName) ? "" : lastName;

                    // Initialize hashtable with information.
                    dict.put("LastName", lastName);
                    dict.put("FirstName", firstName);
                    dict.put("PreferredName", firstName + " " + lastName);
                    dict.put("UserName", entry.getUserName());

                    // Store the directory entry.
                    PushNotificationStateStore.contactToShow =
                            new DirectoryResults.DirectoryEntry(dict);

                    Intent intent = new Intent(getActivity(), DirectoryDetailScreen.class);

                    if(isAvatarShown()){
                        intent.putExtra("com.dub.app.icon_id", R.drawable.avatar);
                    }

                    intent.putExtra("com.dub.app.banner_title",
                            getString(R.string.contact_detail));
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the detail screen
                    // in the task, clearing the activities above it, instead of stacking a new
                    // copy.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackEvent("Courses Roster Detail");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_username_found_msg),
                            Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.list_item_id:

                Object object = v.getTag();
                if (object instanceof Assignments) {
                    PushNotificationStateStore.assignmentsToShow =
                            ((Assignments) object).getAssignments();
                    Intent intent = new Intent(getActivity(), CoursesAssignmentsDetailScreen.class);

                    // The row's position travels in a separate tag; a missing tag sends index 0.
                    Integer integer = (Integer) v.getTag(R.id.INDEX);
                    intent.putExtra("com.dub.app.index",
                            (integer != null) ? integer.intValue() : 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackEvent(Analytics.ASSIGNMENT_DETAIL);
                } else if (object instanceof Feed.FeedEntry) {
                    // The feed entry is passed through the shared store, and the intent only
                    // carries banner, label and flag extras.
                    PushNotificationStateStore.currentFeedEntry =
                            (Feed.FeedEntry) v.getTag();
                    Intent intent = new Intent(getActivity(), NewsDetailScreen.class);

                    if(isAvatarShown()){
                        intent.putExtra("com.dub.app.icon_id", R.drawable.avatar);
                    }

                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title",
                            getString(R.string.discussions));
                    intent.putExtra("com.dub.app.is_default_today", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackEvent(Analytics.DISCUSSION_DETAIL);
                }
                return;
            // Forwards the filter tap to the current page as a tab change to 0.
            case R.id.header_filter_view_id:
                if (pagerAdapter != null) {
                    pagerAdapter
                            .getFragment(selectedIndex).onTabChanged(0);
                }
                return;
            // In edit mode, a tap leaves edit mode, restores the filter (hidden on grades, roster
            // icon on roster) and the maps button, and refreshes the banner. Otherwise it asks the
            // page to enter edit mode and hides the filter only if the page reports edit mode
            // afterwards.
            case R.id.header_readunread_view_id:
                if (pagerAdapter != null) {
                    BaseReadUnreadFragment readUnreadFragment =
                            pagerAdapter.getFragment(selectedIndex);
                    /*handles edit mode*/
                    if (readUnreadFragment.isEditMode()) {
                        readUnreadFragment.setEditModeIfItems(false);

                        setFilterVisible(
                                (viewPager.getCurrentItem() == 1) ? false : true,
                                (viewPager.getCurrentItem() == 0) ? 0 : 2);

                        updateMapsButton();

                        /*refresh header banner*/
                        readUnreadFragment.onRefresh();

                    } else {
                        readUnreadFragment.setEditModeIfItems(true);

                        if (readUnreadFragment.isEditMode()) {
                            setFilterVisible(false,
                                    (viewPager.getCurrentItem() == 0) ? 0 : 2);
                        }
                    }
                }
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflates the fixed course detail layout with no parent view.
        return inflater.inflate(R.layout.widget_courses_detail_list_fragment, null);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // activityListener is set only when attached to an Activity, and the cast requires that
        // activity to implement ActivityListener.
        if (activity instanceof Activity) {
            activityListener = (ActivityListener) getActivity();
        }
    }

    /**
     * Each return to the foreground recounts unread items for announcements, assignments and
     * discussions; the grades badge is not refreshed here.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateAnnouncementsBadge();
        updateAssignmentsBadge();
        updateDiscussionsBadge();
    }

}
