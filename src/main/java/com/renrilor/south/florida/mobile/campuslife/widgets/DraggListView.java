package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, and moving over other rows
 * moves it there. The order is changed in the list given to setInitialList (the adapter's own
 * items), and the adapter is told after each move.
 */
public class DraggListView extends ListView {

    private List items;
    /**
     * INVALID_POSITION means no row is picked up, so touches go to the plain ListView handling.
     */
    private int dragPosition = INVALID_POSITION;

    public DraggListView(Context context) {
        super(context);
        init();
    }

    public DraggListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no list set, or on a row past the end of the list, no drag starts.
                // Returning false leaves the long click unconsumed.
                if (items == null || position < 0 || position >= items.size()) {
                    return false;
                }
                dragPosition = position;
                view.setPressed(true);
                return true;
            }
        });
    }

    /**
     * The list the adapter shows; reordering changes it in place.
     */
    public void setInitialList(List items) {
        this.items = items;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag, scrolling and clicks behave as in a plain ListView.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition gives INVALID_POSITION when the finger is over no row.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != dragPosition && position < items.size()) {
                    moveItem(dragPosition, position);
                    // The picked row now sits at the new index, so the next move starts from
                    // there. A jump across several rows in one event moves it straight to the last
                    // one.
                    dragPosition = position;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                return true;
            // During a drag every event is consumed, so the list neither scrolls nor clicks.
            default:
                return true;
        }
    }

    @SuppressWarnings("unchecked")
    private void moveItem(int from, int to) {
        // Rotating the sublist shifts the rows in between by one. On [a,b,c,d,e], moving 1 to 3
        // rotates [b,c,d] by -1, giving [a,c,d,b,e]; moving 3 to 1 rotates it by 1, giving
        // [a,d,b,c,e].
        if (from < to) {
            Collections.rotate(items.subList(from, to + 1), -1);
        } else {
            Collections.rotate(items.subList(to, from + 1), 1);
        }
        ListAdapter adapter = getAdapter();
        // Only a BaseAdapter is notified; any other adapter is not told of the move.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
