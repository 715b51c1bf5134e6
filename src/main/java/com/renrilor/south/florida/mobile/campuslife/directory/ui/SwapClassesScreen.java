/*
 * Shows the classes that can be swapped and lets the user pick one, then go on to a search screen
 * or the shopping cart to choose its replacement. onCreate copies
 * PushNotificationStateStore.swappableClasses into the static swapClasses list. SwapAdapter takes
 * a snapshot of that list each time it is notified and draws one row per class, with a radio
 * button on parent classes only. A radio click stores the row's entry in selectedClass. The search
 * and cart buttons then publish it as classToSwapOut in the shared store before starting the next
 * screen. When a sideBarActivity is stored, starting screens and finishing go through it instead.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SwapClassesScreen
        extends AbstractListScreen
        implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this screen; onCreate replaces it, and the
     * adapter reads it only inside notifyDataSetChanged.
     */
    public static List<Classes.ClassEntry> swapClasses = null;
    private String termNo = null;
    /**
     * Set by a radio click, reset to null in onStart, and matched against rows by class number in
     * getView to decide which radio is checked.
     */
    private Classes.ClassEntry selectedClass = null;
    /**
     * Filled from the "url" key of the course settings dictionary in onCreate.
     */
    private String url = null;
    private BaseAdapter adapter = null;
    private TextView emptySearchView = null;
    private String bannerTitle = null;
    /**
     * Hidden in both onCreate and onResume, so every return to the screen starts with it gone.
     */
    private LinearLayout emptySectionLayout = null;
    private TextView emptySectionDetails = null;
    private TextView headerText = null;

    /**
     * Returns the entry in swappableClasses whose class number matches this entry's
     * relatedClassNo, ignoring case; returns null when the ID is blank, no match exists, or any
     * exception is thrown while reading.
     */
    public static Classes.ClassEntry findRelatedClass(Classes.ClassEntry classEntry) {
        // Depends on swappableClasses and classEntry being non-null; any exception, such as a null
        // there, is printed and turned into a null result. Example: a relatedClassNo of "abc"
        // matches an entry whose class number is "ABC".
        try {

            String relatedID = (String) classEntry.parseData("relatedClassNo");
            if (!CommonUtils.isBlank(relatedID)) {
                for (Classes.ClassEntry ce : PushNotificationStateStore.swappableClasses) {

                    String classNo = ce.getClassNo();

                    if (!CommonUtils.isBlank(classNo)) {
                        if (classNo.equalsIgnoreCase(relatedID)) {
                            return ce;
                        }
                    }

                }
            }
        } catch(Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * Giving both containers width 0 and weight 0.5 makes the layout split the spare width evenly,
     * so search and cart each take half the row.
     */
    private void setContainerWeights(){

        LinearLayout.LayoutParams paramsZero = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout.LayoutParams paramsHalf = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .50f);

        View classesLinearLayout = findViewById(R.id.classes_shoppingcart_container_id);
        classesLinearLayout.setLayoutParams(paramsHalf);

        View classesSearch = findViewById(R.id.search_action_container_id);
        classesSearch.setLayoutParams(paramsHalf);

    }

    /**
     * When a sideBarActivity is stored, that activity is finished instead of this one.
     */
    @Override
    public void finish() {

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.finish();
        }
    }

    /**
     * Back follows the same rule as finish(), but calls super.finish() directly when no
     * sideBarActivity is stored.
     */
    @Override
    public void onBackPressed() {

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.finish();
        }
    }

    /**
     * One listener serves the radio buttons, the search and cart containers, the header buttons
     * and the list rows. An intent built by any branch is launched once at the end through the
     * overridden startActivity.
     */
    @Override
    public void onClick(View view) {

        Intent intent = null;
        switch (view.getId()) {
            case R.id.radio_selected_id:
                // Clicks in this and the next two branches are ignored while isActive() returns
                // true.
                if (!isActive()) {
                    // The tag is the row's ClassEntry, set in getView. Redrawing then unchecks
                    // every parent radio and checks only the one whose class number matches.
                    selectedClass = (Classes.ClassEntry) view.getTag();
                    adapter.notifyDataSetChanged();
                    View nav = (View) findViewById(R.id.swap_classes_navigator_id);
                    if (nav != null) {
                        nav.setVisibility(View.VISIBLE);
                    }

                }
                break;
            case R.id.search_action_container_id:
                if (!isActive()) {
                    if (selectedClass != null) {
                        // The chosen class is handed to the next screen through the shared store,
                        // not the intent; no intent is built unless selectedTerm is set.
                        PushNotificationStateStore.classToSwapOut = selectedClass;
                        if (PushNotificationStateStore.selectedTerm != null) {
                            intent = new Intent(this, EnrollmentSearchScreen.class);
                            intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
                            intent.putExtra("track", "Swapping Search");
                            intent.putExtra("com.dub.app.class.enroll", "SW");
                            // Marks the search intent with cleartop=true; the shopping-cart intent
                            // built below carries no such extra.
                            intent.putExtra("cleartop", true);
                        }
                    }
                }

                break;
            case R.id.classes_shoppingcart_container_id:
                // Does nothing until a class has been picked with a radio button.
                if (!isActive()) {
                    if (selectedClass != null) {

                        PushNotificationStateStore.classToSwapOut = selectedClass;
                        // Replaces listedClasses with fresh ClassEntry objects built from
                        // cartClasses' data, so edits in the cart screen do not touch the
                        // cart entries themselves.
                        PushNotificationStateStore.listedClasses.clear();
                        for (Classes.ClassEntry v : PushNotificationStateStore.cartClasses) {
                            Classes.ClassEntry req = new Classes.ClassEntry(v.getData());
                            PushNotificationStateStore.listedClasses.add(req);
                        }

                        // The extras give the cart screen its swap mode code, its tracking label
                        // and its banner title.
                        intent = new Intent(this, ClassesScreen.class);
                        intent.putExtra("com.dub.app.class.enroll", "SWSC");
                        intent.putExtra("track", "Swapping ShoppingCart");
                        intent.putExtra("com.dub.app.banner_title", getString(R.string.shopping_car_enrollment_title));

                    }
                }

                break;
            // Both header controls leave the screen through finish(), so the sideBarActivity rule
            // applies.
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            // Row and refresh clicks are deliberately consumed without effect.
            case R.id.classes_list_item_id:
            case R.id.header_refresh_view_id:

                break;
            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and every findViewById below needs
        // the content view set first.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_swap_classes);
        // The first creation makes an empty list so the clear() call further down has a list to
        // act on.
        if(swapClasses== null){
            swapClasses = new ArrayList<Classes.ClassEntry>();
        }


        PlistDict courseDictionary = ModuleConfig.courseSettings.getResource();

        String courseSubjectCode = getIntent().getStringExtra("com.dub.app.banner_button_label");
        int userFlags = getIntent().getFlags();
        if (courseSubjectCode == null) {
            courseSubjectCode = getString(R.string.enrollment_back_label_button);
        }
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        // Falls back to the default enrollment title when the intent carries none.
        bannerTitle = bannerTitle == null ? getString(R.string.enrollment_title) : bannerTitle;
        termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        // A blank termNo in the intent falls back to the term of selectedTerm, which must be
        // non-null here or onCreate throws.
        termNo = CommonUtils.isBlank(termNo) ? PushNotificationStateStore.selectedTerm.getTermNo() : termNo;

        setupActionHeader(bannerTitle, getString(R.string.back), this);

        // Loads list properties under "enrollment_swap_list", the same name the adapter passes to
        // findListFieldsByName.
        CourseFormatter.loadListPropertiesByName(this, "enrollment_swap_list");

        emptySearchView = (TextView) findViewById(R.id.empty_search);
        emptySearchView.setVisibility(View.GONE);

        View obj = (View)findViewById(R.id.search_title_id);
        headerText = (TextView) obj.findViewById(R.id.detail_header_text_id);
        headerText.setTextColor(Style.getBannerTextColor(this));
        headerText.setText(getString(R.string.swap_top_msg));
        headerText.setVisibility(View.VISIBLE);

        // The adapter starts empty; its overridden notifyDataSetChanged is what fills it from
        // swapClasses.
        adapter = new SwapAdapter();
        setListAdapter(adapter);
        url = courseDictionary.getString("url");

        findViewById(R.id.search_action_container_id).setOnClickListener(this);
        findViewById(R.id.classes_shoppingcart_container_id).setOnClickListener(this);

        // An add value of 0 makes the filter multiply each pixel by the overflow color. For
        // example, a white icon pixel comes out exactly that color, and black stays black.
        LightingColorFilter colorForeGroundFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

        ImageView searchImage = (ImageView) findViewById(R.id.search_action_image_id);
        Drawable searchDrawable = getResources().getDrawable(R.drawable.searchicon);
        searchDrawable.setColorFilter(colorForeGroundFilter);
        searchImage.setImageDrawable(searchDrawable);

        ImageView shoppingCartImage = (ImageView) findViewById(R.id.classes_shoppingcart_image_id);
        Drawable shoppingCartDrawable = getResources().getDrawable(R.drawable.swapshoppingcart);
        shoppingCartDrawable.setColorFilter(colorForeGroundFilter);
        shoppingCartImage.setImageDrawable(shoppingCartDrawable);

        TextView shoppingCartText = (TextView) findViewById(R.id.classes_shoppingcart_text_id);
        shoppingCartText.setTextColor(Style.getBannerTextColor(this));

        TextView searchText = (TextView) findViewById(R.id.search_action_text_id);
        searchText.setTextColor(Style.getBannerTextColor(this));

        emptySectionLayout = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        emptySectionLayout.setVisibility(View.GONE);

        emptySectionDetails = (TextView) findViewById(R.id.empty_section_details_id);

        // Runs after the views are looked up, because it finds both containers by id.
        setContainerWeights();

        // Clears the old shared list before replacing it with a fresh copy of swappableClasses,
        // so any other holder of the previous list object also sees it emptied.
        swapClasses.clear();
        swapClasses = new ArrayList<Classes.ClassEntry>(PushNotificationStateStore.swappableClasses);

        if (adapter != null) {
            // Rebuilds the adapter's snapshot from the list just copied, so the rows show the
            // current swappable classes.
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Dismissing any dialog this screen listens to closes the screen by the same route as
     * finish().
     */
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A long press of the menu key is consumed; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && keyEvent.isLongPress()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any pending swap-out and swap-in classes, so coming back here does not keep an
        // earlier choice in the shared store.
        PushNotificationStateStore.classToSwapOut = null;
        PushNotificationStateStore.classToSwapIn = null;
        emptySectionLayout.setVisibility(View.GONE);
        headerText.setVisibility(View.VISIBLE);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each restart forgets the picked class, and the redraw unchecks all radios.
        selectedClass = null;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // When a sideBarActivity is stored, every launch from this screen, including those from
        // onClick, is passed to its handleNewIntent instead of being started here.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }

    private class SwapAdapter extends BaseAdapter {

        /**
         * Null until the first notifyDataSetChanged, so getCount returns 0 and no rows are drawn
         * before then.
         */
        private Classes.ClassEntry[] classes = null;
        /**
         * Groups of one or two list fields keyed by number. It is loaded once, on the first
         * notify, and reused afterwards.
         */
        private Map<Integer, ArrayList<CourseFormatter.ListField>> sectionsByNumber = null;

        @Override
        public int getCount() {

            if (classes == null) {
                return 0;
            }

            return classes.length;
        }

        @Override
        public Object getItem(int i) {
            if (classes == null) {
                return null;
            }
            return classes[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View u, ViewGroup viewGroup) {

            View view = null;

            // The click listener is attached only when a row is newly inflated; recycled rows keep
            // the one they already have.
            if (u == null) {
                view = getLayoutInflater().inflate(R.layout.widget_flex_list_item_classes, null);
                view.setOnClickListener(SwapClassesScreen.this);
            } else {
                view = u;
            }

            if (classes.length < 1) {
                return view;
            }

            View mt = (View) view.findViewById(R.id.classes_list_item_id);
            mt.setOnClickListener(SwapClassesScreen.this);

            TextView tv1 = (TextView) mt.findViewById(R.id.courses_list_item_text1_id);
            TableLayout tb = (TableLayout) mt.findViewById(R.id.courses_list_table_id);

            String tableLabels = null;
            String tableValues = null;

            if (tb != null) {
                // Recycled rows still hold table rows from their last class, so the table is
                // emptied before it is filled again.
                tb.removeAllViews();

                if (sectionsByNumber == null) {
                    // With no field configuration, the row shows only the class title.
                    tv1.setText(classes[i].getClassTitle());
                } else {
                    // Rows are added in the map's iteration order. For each group, a field with
                    // position 1 fills the title text instead of a table row. Example: for
                    // [label(position 2), value], a label/value row pair is added; for a single
                    // field with position 3, one row is added.
                    Iterator it = sectionsByNumber.entrySet().iterator();
                    while (it.hasNext()) {

                        Map.Entry pairs = (Map.Entry) it.next();

                        ArrayList<CourseFormatter.ListField> fields = (ArrayList<CourseFormatter.ListField>) pairs.getValue();

                        // A new Enrollment view of the class data is built for every field group.
                        EnrollmentList.Enrollment data = new EnrollmentList.Enrollment(classes[i].getData());

                        if (fields.size() > 1) {
                            tableLabels = CourseFormatter.formatCourseAttribute(SwapClassesScreen.this, data, fields.get(0), true);
                            tableValues = CourseFormatter.formatCourseAttribute(SwapClassesScreen.this, data, fields.get(1), true);
                            if (fields.get(0).position == 1) {
                                tv1.setText(tableLabels);
                            } else {
                                CourseFormatter.addTableRowPair(SwapClassesScreen.this, tb, R.layout.widget_flex_list_item, data, tableLabels, tableValues, fields.get(0), fields.get(1));
                            }
                        } else if (fields.size() == 1) {
                            tableLabels = CourseFormatter.formatCourseAttribute(SwapClassesScreen.this, data, fields.get(0), true);
                            if (fields.get(0).position == 1) {
                                tv1.setText(tableLabels);
                            } else {
                                CourseFormatter.addTableRow(SwapClassesScreen.this, tb, R.layout.widget_flex_list_item, data, tableLabels, fields.get(0));
                            }
                        }
                    }
                }
            }

            // Only entries whose isParent equals "Y", ignoring case, get a visible radio button
            // and so can be chosen.
            String isParent = (String) classes[i].getString("isParent");

            RadioButton selectedClassButton = (RadioButton) view.findViewById(R.id.radio_selected_id);
            if (!CommonUtils.isBlank(isParent) && isParent.equalsIgnoreCase("Y")) {
                selectedClassButton.setVisibility(View.VISIBLE);
                selectedClassButton.setOnClickListener(SwapClassesScreen.this);
                // Unchecking first clears a check left over from a recycled row; the matching test
                // below then checks the current one again.
                selectedClassButton.setChecked(false);
            } else {
                selectedClassButton.setVisibility(View.GONE);
            }

            // Compares by class number, ignoring case, so the chosen class still matches after the
            // snapshot array is rebuilt with the same entries.
            if ((selectedClass != null && selectedClass.getClassNo().equalsIgnoreCase(classes[i].getClassNo()))) {
                selectedClassButton.setChecked(true);
            }


            ImageView waiting = (ImageView) view.findViewById(R.id.waiting_image_id);
            waiting.setVisibility(View.GONE);
            // The waiting image is reset to hidden and shown only when enrollmentStatus equals
            // "W", ignoring case.
            String status = (String) classes[i].getString("enrollmentStatus");
            if (!CommonUtils.isBlank(status) && status.equalsIgnoreCase("W")) {
                waiting.setVisibility(View.VISIBLE);
            }


            // onClick reads these tags to learn which class a row or radio belongs to.
            mt.setTag(classes[i]);
            selectedClassButton.setTag(classes[i]);

            return view;

        }

        public void notifyDataSetChanged() {
            // Copies swapClasses into an array, so changes to the list show only after the next
            // call.
            classes = swapClasses.toArray(new Classes.ClassEntry[0]);

            if (sectionsByNumber == null) {
                sectionsByNumber = CourseFormatter.findListFieldsByName(SwapClassesScreen.this, "enrollment_swap_list");
            }

            super.notifyDataSetChanged();
        }

    }


}
