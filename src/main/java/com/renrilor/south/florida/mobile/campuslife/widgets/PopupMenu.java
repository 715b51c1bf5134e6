/*
 * Shows a list of strings in a popup window attached to a view. The row whose text matches a
 * selected value gets a tinted check image. A caller creates the popup with a click listener, sets
 * the selected item and the items, then calls one of the show methods. Each row carries its string
 * as its tag and sends clicks to the shared listener. The constructor sets a fixed width of 250
 * px, and every show method switches it to wrap content.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.c.a.util.CommonUtils;

public class PopupMenu extends PopupWindow {

    private Context context = null;
    private ListView listView = null;
    private View.OnClickListener itemClickListener;
    private LayoutInflater inflater = null;
    private LinearLayout menuLayout = null;
    /**
     * Compared case-insensitively with each row's text when rows are bound; setting it does not
     * refresh rows already on screen.
     */
    private String selectedItem;

    /**
     * Adapter over a fixed string array; a null array gives zero rows, and row ids are simply
     * positions.
     */
    private class MenuItemAdapter extends BaseAdapter {

        private String[] items = null;

        public MenuItemAdapter(String[] data) {
            this.items = data;
        }

        @Override
        public int getCount() {
            return (items == null ? 0 : items.length);
        }

        @Override
        public Object getItem(int position) {
            return (items == null ? null : items[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = (String) getItem(position);
            RelativeLayout rowView;
            // Rows are recycled through convertView, so every bind first hides the check image and
            // shows it again only for the matching row.
            if (convertView == null) {
                rowView = (RelativeLayout) inflater.inflate(R.layout.widget_popup_item, null);
            } else {
                rowView = (RelativeLayout) convertView;
            }

            ImageView checkImageView = (ImageView) rowView.findViewById(R.id.list_item_check_img_id);
            checkImageView.setVisibility(View.GONE);

            // A blank item still gets a row, tag and listener, but no text is set and no check is
            // shown.
            if (!CommonUtils.isBlank(item)) {
                TextView textView = (TextView) rowView.findViewById(R.id.list_item_text_id);
                textView.setText(item);

                if (!CommonUtils.isBlank(selectedItem)) {
                    if (selectedItem.equalsIgnoreCase(item)) {
                        // The filter multiplies each colour channel by the grey 0x939393 and adds
                        // no colour, which darkens the check drawable.
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);
                        Drawable drawable = context.getResources().getDrawable(R.drawable.img_filter_selected);
                        drawable.setColorFilter(lightingColorFilter);
                        checkImageView.setImageDrawable(drawable);

                        checkImageView.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The tag holds the item string, so the one shared click listener can tell which row
            // was tapped.
            rowView.setTag(item);
            rowView.setOnClickListener(itemClickListener);

            return rowView;
        }


    }

    /**
     * For a context that is also a click listener, the context itself receives row clicks.
     */
    public static <T extends Context & View.OnClickListener> PopupMenu create(T context) {
        return PopupMenu.create(context, context);
    }

    public static <T extends Context> PopupMenu create(T context, View.OnClickListener onItemClickListener) {
        return new PopupMenu(context, onItemClickListener);
    }

    private PopupMenu(Context context, View.OnClickListener onItemClickListener) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);

        menuLayout = (LinearLayout) inflater.inflate(R.layout.popup_menu, null);

        setContentView(menuLayout);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fixed 250 px width at construction; each show path below replaces it with wrap content
        // before showing.
        setWidth(250);

        // The list is looked up by the platform id android.R.id.list inside the inflated menu
        // layout.
        listView = (ListView) menuLayout.findViewById(android.R.id.list);

        setFocusable(true);
        setOutsideTouchable(true);
        itemClickListener = onItemClickListener;
    }

    /**
     * Converts -70 dp and -36 dp to pixels using the screen density, adding 0.5 before the int
     * cast. At density 1.5, -105 + 0.5 casts to -104 and -54 + 0.5 casts to -53. The popup then
     * drops down from the anchor, shifted left and up by those amounts.
     */
    public void showWithOffset(View spinnerView) {
        float scale = context.getResources().getDisplayMetrics().density;
        int xScaleFactor = (int) ((-70 * scale) + 0.5f);
        int yScaleFactor = (int) ((-36 * scale) + 0.5f);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Calls the superclass directly, because the width has already been set just above.
        super.showAsDropDown(spinnerView, xScaleFactor, yScaleFactor);
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Items must be non-null and hold no null elements, since each element's length is read. On
     * equal lengths the first longest item is kept, and an empty array leaves the longest as the
     * empty string. A new adapter replaces the old one on every call.
     */
    public void setItems(String[] items) {


        // Find the longest item text.
        String longest = "";


        for (int i = 0; i < items.length; ++i) {
            if (items[i].length() > longest.length()) {
                longest = items[i];
            }
        }

        TextView testDrawView = (TextView) menuLayout.findViewById(R.id.list_text_id);
        // When the layout has this view, it receives the longest label followed by four extra
        // characters.
        if (testDrawView != null)
            testDrawView.setText(longest + "1111");

        MenuItemAdapter adapter = new MenuItemAdapter(items);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void showAtCorner(View spinnerView) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the popup at the top-right of the anchor's window, 6 px in from the right edge
        // and 50 px down.
        showAtLocation(spinnerView, Gravity.TOP | Gravity.RIGHT, 6, 50);
    }

    /**
     * Both dropdown overrides force wrap-content width, whichever way the popup is shown.
     */
    @Override
    public void showAsDropDown(View anchor) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.showAsDropDown(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.showAsDropDown(anchor, xoff, yoff);
    }

}
