/*
 * Turns filter resource keys into FilterItem lists and icons. Most keys are read from numbered
 * typed arrays through TypedArrayLoader. The contacts key instead builds one item per key that
 * DirectoryScreen.loadScopingKeys leaves in PushNotificationStateStore.orderedKeyValues, styled
 * from the contacts typed arrays. findIdByName searches that contacts list by name, and loadIcon
 * picks a drawable from the icon array tied to each known key.
 */
package com.renrilor.south.florida.mobile.campuslife.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.dialogs.model.FilterItem;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DirectoryScreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FilterUtilsKt {
    /**
     * For the events, courses and roaster keys an index past the end gives null; for the contacts
     * key it gives the first icon instead; any other key gives null. With a four-icon array, index
     * 4 returns null for events but icon 0 for contacts.
     */
    public static Drawable loadIcon(Context context, String filterKey, int index) {
        TypedArray iconArray = null;
        if (filterKey.equals("event_filter_array")) {
            iconArray = context.getResources().obtainTypedArray(R.array.icon_events_filter_array);
            if (iconArray.length() <= index) {
                iconArray = null;
            }
        } else if (filterKey.equals("contacts_filter_array")) {
            iconArray = context.getResources().obtainTypedArray(R.array.icon_directory_filter_array);
            // Out-of-range indexes fall back to the first icon
            return iconArray.length() > index ? iconArray.getDrawable(index) : iconArray.getDrawable(0);
        } else if (filterKey.equals("courses_filter_array")) {
             iconArray = context.getResources().obtainTypedArray(R.array.icon_courses_filter_array);
            if (iconArray.length() <= index) {
                iconArray = null;
            }
        } else if (filterKey.equals("roaster_filter_array")) {
             iconArray = context.getResources().obtainTypedArray(R.array.icon_roaster_filter_array);
            if (iconArray.length() <= index) {
                iconArray = null;
            }
        } else {
            iconArray = null;
        }

        return iconArray != null ? iconArray.getDrawable(index) : null;
    }

    /**
     * Only the exact key contacts_filter_array takes the scoping-key path.
     */
    public static List<FilterItem> loadItems(Context context, String resourceKey) {
        if (resourceKey.equals("contacts_filter_array")) {
            return loadContactFilters(context, resourceKey);
        } else {
            return loadFromResources(context, resourceKey);
        }
    }

    /**
     * Compares names ignoring case, skips blank names, and returns the id of the first match, so
     * staff matches Staff; 0 comes back when nothing matches. Each call rebuilds the contacts
     * list, including the scoping-key load.
     */
    public static int findIdByName(Context context, String name) {
        ListIterator iterator = loadItems(context, "contacts_filter_array").listIterator();

        FilterItem objFilterItem;
        do {
            if (!iterator.hasNext()) {
                return 0;
            }

            objFilterItem = (FilterItem)iterator.next();
        } while(CommonUtils.isBlank(objFilterItem.getName()) || !objFilterItem.getName().equalsIgnoreCase(name));

        return objFilterItem.getId();
    }

    private static List<FilterItem> loadFromResources(Context context, String resourceKey) {
        List<FilterItem> items = new ArrayList<>();
        Iterator iterator = TypedArrayLoader.loadTypedArrays(context, resourceKey).iterator();

        while(iterator.hasNext()) {
            TypedArray itemArray = (TypedArray)iterator.next();
            // Each typed array holds, in order, the integer id, two drawable resource ids, the
            // name and the decorator; missing entries give 0 or null.
            FilterItem item = new FilterItem(itemArray.getInt(0, 0), itemArray.getResourceId(1, 0), itemArray.getResourceId(2, 0), itemArray.getString(3), itemArray.getString(4));
            items.add(item);
        }

        return items;
    }

    private static List<FilterItem> loadContactFilters(Context context, String resourceKey) {
        List<FilterItem> contactsList = new ArrayList<>();
        if (resourceKey.equals("contacts_filter_array")) {

            DirectoryScreen.loadScopingKeys();
            // With no scoping keys the result is an empty list.
            if (!PushNotificationStateStore.orderedKeyValues.isEmpty()) {
                List<FilterItem> predefinedItems = new ArrayList<>();
                Iterator arrayIterator = TypedArrayLoader.loadTypedArrays(context, resourceKey).iterator();

                while(arrayIterator.hasNext()) {
                    TypedArray array = (TypedArray)arrayIterator.next();
                    FilterItem item = new FilterItem(array.getInt(0, 0), array.getResourceId(1, 0), array.getResourceId(2, 0), array.getString(3), array.getString(4));
                    predefinedItems.add(item);
                }

                // The first predefined item is skipped; extra keys reuse its look with a new id
                int i = 1;
                Iterator<Map.Entry<String, String>> entryIterator = PushNotificationStateStore.orderedKeyValues.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = entryIterator.next();
                    FilterItem filterItem;

                    // With three predefined items and four keys, the first two keys take items 1
                    // and 2 with their own ids, and the third and fourth keys get copies of item 0
                    // with ids 3 and 4.
                    if (i < predefinedItems.size()) {
                        filterItem = (FilterItem)predefinedItems.get(i);
                    } else {
                        filterItem = new FilterItem(((FilterItem)predefinedItems.get(0)).getId(), ((FilterItem)predefinedItems.get(0)).getSelectedIconRes(), ((FilterItem)predefinedItems.get(0)).getIconRes(), ((FilterItem)predefinedItems.get(0)).getName(), ((FilterItem)predefinedItems.get(0)).getDecorator());
                        filterItem.setId(i);
                    }

                    // Only the entry keys are used, and each becomes the item's name.
                    filterItem.setName((String)entry.getKey());
                    ++i;
                    contactsList.add(filterItem);
                }

                return contactsList;
            }
        }

        return contactsList;
    }
}
