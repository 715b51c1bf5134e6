/*
 * Loads an array of vCard entries in a background task, shows them in a searchable list and
 * reports the picked entry to the hosting activity through ListController. onAttach must run
 * first, because it casts the activity into the listener that almost every other step calls.
 * onActivityCreated starts the task, and the task's pre- and post-execute hooks switch the status
 * text and then hand results to showResults. showResults builds the adapter. The search callback
 * writes the shared searchText field, and the adapter reads that field each time it refilters.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ListController;
import com.renrilor.south.florida.mobile.campuslife.tasks.ContextTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.ThresholdEditText;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImportantNoFragment extends Fragment implements View.OnClickListener {
    /** This is the actual search text that is applied to the LABEL. */
    private String searchText;
    private ListView listView;
    private TextView statusText;
    private ListController listener;
    
    /**
     * Holds a reference to a ListController when attached.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement ListController;
        // later callbacks use this field without checking it for null.
        listener = (ListController) getActivity();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_importantnumbers, null);
        setupViews(result);
        return result;
    }
    
    
    private void setupViews(View result) {
        AccessibilityManager am = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);

		//Only set up Talkback content description if currently running
    	if (am.isEnabled()) {
    		result.findViewById(R.id.impnos_cancel_search_button).setContentDescription(getString(R.string.talkback_cancel_search_button_string));
    	}
        // Handle the empty text
        statusText = (TextView) result.findViewById(R.id.importantnos_empty);
        // statusText and the list's empty view are the same TextView, so the loading and
        // no-results messages show only while the list has no rows.
        listView = (ListView) result.findViewById(android.R.id.list);
        listView.setEmptyView(result.findViewById(R.id.importantnos_empty));
        
        // The search container and its divider start hidden here.
        result.findViewById(R.id.importantnos_search_container_id).setVisibility(View.GONE);
        result.findViewById(R.id.importantnos_hline_id).setVisibility(View.GONE);
        ThresholdEditText text = (ThresholdEditText) result.findViewById(R.id.importantnos_search_id);
        text.setThresholdMillis(500);
        text.setOnThresholdTextChanged(new ThresholdEditText.ThresholdTextListener() {
            @Override
            public void onThresholdTextChanged(Editable t) {
                String currsearchText = t.toString();
                // Search input is ignored until showResults has set an adapter. The stored text is
                // trimmed and lowercased so the adapter can compare it with lowercased names.
                if (listView.getAdapter() != null) {
                    searchText = currsearchText.trim().toLowerCase();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // On tablets the detail pane follows the first filtered row. If nothing
                    // matches, getItem(0) returns null and that null is passed on.
                    if (TabletHelper.isTablet(getActivity())) {
                        //By default, set details to first item
                        VCard.VCardEntry first = (VCard.VCardEntry) listView.
                                getAdapter().getItem(0);
                        listener.setItemFilter(first);
                    }
                }
            }
        });

        //Apply the correct colour to the X icon.
        ImageView cancelSearchButton = (ImageView)result.findViewById(R.id.impnos_cancel_search_button);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only tells the controller to clear; searchText itself is not reset here.
                listener.clearItems();
            }
        });

        LightingColorFilter filter = new LightingColorFilter(android.R.color.black, 0);
        Drawable btn = ContextCompat.getDrawable(this.getActivity(), R.drawable.icon_action_cancel);
        btn.setColorFilter(filter);
        cancelSearchButton.setImageDrawable(btn);
    }
    
    private void setLoading(boolean loading) {
        listener.setErrorShown(loading);
    	// Because the status view doubles as the empty view, false here means an empty list reads
    	// as no results rather than loading.
    	statusText.setText(getString(loading ? R.string.loading : R.string.no_results));
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoadImportantNosTask trigger = new LoadImportantNosTask(this);
        // The null argument fills the varargs slot of executeOnExecutor, so the task runs on the
        // pool with no input.
        trigger.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR,
                (Void) null);

    }

    private void showResults(VCard.VCardEntry[] results) {
        try {
            // Runs before the null check so the loading message is replaced even when nothing came
            // back.
            setLoading(false);
            if (results != null && results.length > 0) {
                listView.setAdapter(new ItemAdapter(results));
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                if (TabletHelper.isTablet(getActivity())) {
                    //By default, set details to first item
                    VCard.VCardEntry first = (VCard.VCardEntry) listView.
                            getAdapter().getItem(0);
                    listener.setItemFilter(first);
                }
                // The flag is true when at least one entry arrived and false for a null or empty
                // array.
                listener.setRefreshing(true);
            } else {
                listener.setRefreshing(false);
            }
        } catch (Exception e) {
            // Any exception while showing results is printed and swallowed, leaving the list as it
            // was.
            ThrowableExtension.printStackTrace(e);
        }

    }
    
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.list_item_id:
                // The tag is the entry that getView stored on this row, so the click needs no
                // position lookup.
                listener.setItemFilter((VCard.VCardEntry) view.getTag());
                break;
        }
    }

    
    private class ItemAdapter extends BaseAdapter {
        /**
         * items keeps the full loaded array and filteredItems the rows now shown; every count,
         * lookup and view reads only filteredItems.
         */
        private VCard.VCardEntry[] items, filteredItems;

        public ItemAdapter(VCard.VCardEntry[] items) {
            this.items = items;
        }
        
        public int getCount() {
            if(filteredItems == null) {
                return 0;
            }
            return filteredItems.length;
        }

        public Object getItem(int position) {
            if (filteredItems == null) {
                return null;
            }
            // Positions past the end give null instead of throwing.
            return filteredItems.length > position ? filteredItems[position] : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public void notifyDataSetChanged() {
        	
        	//Filter Data based on Search Text.
        	if (items != null) {
        		
	            // Example: the search "Police" is stored as "police" and matches an entry named
	            // "Campus Police". An entry whose name and formatted name are both blank never
	            // matches a non-blank search.
	            if (!CommonUtils.isBlank(searchText)) {
	                List<VCard.VCardEntry> result = new ArrayList<VCard.VCardEntry>();
	                String value;
	                for (VCard.VCardEntry item : items) {
	                	value = item.getName();
	                	if (CommonUtils.isBlank(value)) {
	                	    value = item.getFormattedName();
	                    }
	                    if(!CommonUtils.isBlank(value) && value.toLowerCase().contains(searchText)) {
	                        result.add(item);
	                    }
	                }
	                filteredItems = result.toArray(new VCard.VCardEntry[0]);
	            } else {
	                // A blank search shows every item as a fresh copy, so later filtering never
	                // alters items.
	                filteredItems = new VCard.VCardEntry[items.length];
	                System.arraycopy(items, 0, filteredItems, 0, items.length);
	            }
        	}
            // If items is null, filteredItems keeps its old value and only observers are notified.
            super.notifyDataSetChanged();
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            
            // The click listener is attached only when a row is first inflated; recycled rows keep
            // it.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.widget_importentno_item, null);
                View clickRow = v.findViewById(R.id.list_item_id);
                clickRow.setOnClickListener(ImportantNoFragment.this);
            }
            View clickRow = v.findViewById(R.id.list_item_id);
            // A new drawable is fetched for every row, and the theme tint is applied only when a
            // theme colour exists.
            Drawable background = getResources().getDrawable(R.drawable.arrow_circle_right);
            clickRow.setBackground(background);
            if (Style.hasThemeColor()) {
                background.setColorFilter(Style.getAppThemeColor(clickRow.getContext()), PorterDuff.Mode.SRC_ATOP);
            }

            //Apply formatting to the cells
            TextView header = (TextView) v.findViewById(R.id.list_item_text1_id); 
            TextView body = (TextView) v.findViewById(R.id.list_item_text2_id);
            body.setVisibility(View.VISIBLE);
            
            /*
             * get the device resolution.
             */
            
            DisplayMetrics metrics = v.getContext().getResources().getDisplayMetrics(); 
            int width = metrics.widthPixels;
            
            int widthAdjustment = 80;
            /*
             * on hdpi screens reduce the length by 100 pixels
             */
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            	widthAdjustment = 100;
            }
            
            
            // Example: a screen 480 pixels wide at DENSITY_HIGH gives the body 480 - 100 = 380
            // pixels, and any other density gives 400.
            body.setWidth(width - widthAdjustment);
            
            VCard.VCardEntry entry = filteredItems[position];
            
            // Attempt to fill the body with contact information:
            PhoneNumbers.PhoneNumber[] numbers;
            // The body shows only the first phone number, and only if it is non-blank; otherwise
            // the body is hidden. The header is narrowed only in the first case.
            if (entry.getTelephones() != null && (numbers = entry.getTelephones().getPhoneNumbers()).length > 0 
                    && !CommonUtils.isBlank(numbers[0].getValue())) {
                body.setText(numbers[0].getValue());
                
                widthAdjustment = 80;
                /*
                 * on hdpi screens reduce the length by 100 pixels
                 */
                if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                	widthAdjustment = 100;
                }
                header.setWidth(width - widthAdjustment);
                
            } else {
                body.setVisibility(View.GONE);
            }
            
        	String label = "";
            
            //select title
            header.setTextSize(15f);
            header.setTypeface(body.getTypeface(), Typeface.BOLD);
            
            label = filteredItems[position].getName();
            
            // The label uses the same name fallback as the search filter, so the text shown is the
            // text that was matched.
            if (CommonUtils.isBlank(label) && !CommonUtils.isBlank(filteredItems[position].getFormattedName())) {
                label = filteredItems[position].getFormattedName();
            }
            
            if (CommonUtils.isBlank(label)) {
            	label = "";
            }
            if (label.contains(";")) {
            
	            // Semicolon-separated names are reordered: "Doe;John;Q" becomes "Doe", then "Q
	            // Doe", then "John Q Doe". String.split drops trailing empty parts, so "Doe;John;"
	            // yields "John Doe".
	            String[] splitName = label.split(";");
	            
	            if (splitName.length > 0 && splitName[0] != null) {
	                label = splitName[0];
	            }
	            
	            //Prepend the other name parts, if applicable
	            if (splitName.length > 1 && splitName[1] != null) {
	                if (splitName.length > 2 && splitName[2] != null) {
	                    label = splitName[2] + " " + label;
	                }
	                label = splitName[1] + " " + label;
	            }
            }
            
            header.setText(label);
            
            // Stores the entry that onClick later reads back from this row.
            v.findViewById(R.id.list_item_id).setTag(filteredItems[position]);
            return v;
        }
    }
    
    private class LoadImportantNosTask extends ContextTask {
            
        /**
         * The weak reference's target is checked again before results are delivered.
         */
        private WeakReference<ImportantNoFragment> fragmentRef;

        private LoadImportantNosTask(ImportantNoFragment adapter) {
            super(adapter.getContext());
            fragmentRef = new WeakReference<ImportantNoFragment>(adapter);
        }

        protected void deliverResults(VCard.VCardEntry[] results) {
        	// Results are dropped if the fragment has left its activity or the weak reference has
        	// been cleared.
        	if (ImportantNoFragment.this.getActivity() != null && ImportantNoFragment.this.isAdded() && fragmentRef.get() != null) {
        		ImportantNoFragment.this.showResults(results);
        	}
        }
        
        protected void onPostExecute(Object o) {
            // The cast throws ClassCastException if the task produces anything other than a
            // VCardEntry array.
            deliverResults((VCard.VCardEntry[])o);
        }

        @Override
        protected void onPreExecute() {
            ImportantNoFragment.this.setLoading(true);
            if (TabletHelper.isTablet(ImportantNoFragment.this.getActivity()) && listener != null) {
                // On tablets the shared selection is cleared and the controller receives null, so
                // no stale entry stays selected while loading.
                PushNotificationStateStore.selectedImportantNumber = null;
                listener.setItemFilter(PushNotificationStateStore.selectedImportantNumber);
            }
        }
    }
}
