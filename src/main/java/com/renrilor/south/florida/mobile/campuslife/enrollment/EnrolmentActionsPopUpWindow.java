package com.renrilor.south.florida.mobile.campuslife.enrollment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The panel of enrollment actions (search, planner, shopping cart, College Scheduler, drop) laid
 * over the enrollment list. It stays hidden until show(); a tap on an action closes the panel and
 * passes the click on to the delegate, and a tap on the panel's background only closes it.
 */
public class EnrolmentActionsPopUpWindow extends LinearLayout {

    private View.OnClickListener delegate;

    public EnrolmentActionsPopUpWindow(Context context) {
        super(context);
    }

    public EnrolmentActionsPopUpWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener that receives the clicks on the actions. Every child view with an id is
     * an action.
     */
    public void setDelegate(View.OnClickListener delegate) {
        this.delegate = delegate;
        // dismiss runs first, so the panel is already hidden when the delegate handles the action.
        // The field is read at click time, so the latest delegate gets the click.
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (EnrolmentActionsPopUpWindow.this.delegate != null) {
                    EnrolmentActionsPopUpWindow.this.delegate.onClick(v);
                }
            }
        };
        // Only children present now get the listener, so this has to be called after the panel's
        // children are in place.
        setActionListener(this, actionListener);
        // Taps on the panel itself, outside any action, only close it.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The walk stops at the first view with an id: that view is an action and its children are not
     * searched. Containers without an id are searched further.
     */
    private void setActionListener(ViewGroup group, View.OnClickListener listener) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() != View.NO_ID) {
                child.setOnClickListener(listener);
            } else if (child instanceof ViewGroup) {
                setActionListener((ViewGroup) child, listener);
            }
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }
}
