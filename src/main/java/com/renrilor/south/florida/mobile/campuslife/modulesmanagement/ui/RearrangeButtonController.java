/*
 * Shows a rearrange button in the activity's header container while the module status is started,
 * and hides it on stop. The first onStart looks up the container, inflates the button layout into
 * it if no button exists yet, and wires the click listener. Later starts reuse the cached views
 * and only make the button visible again.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleStatusListener;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

public class RearrangeButtonController implements ModuleStatusListener {
    private Activity activity;
    private View.OnClickListener clickListener;

    private LinearLayout headerContainer;
    private ImageView rearrangeButton;

    public RearrangeButtonController(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    private void showRearrangeButton(View.OnClickListener clickListener) {
        headerContainer = (LinearLayout) activity.findViewById(R.id.header_right_container_id);

        if (rearrangeButton == null) {
            rearrangeButton = (ImageView)headerContainer.findViewById(R.id.rerrange_button);
            // Inflation attaches the button to the container, so the lookup below finds it in both
            // cases.
            if (rearrangeButton == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                inflater.inflate(R.layout.rerrange_button_layout, headerContainer, true);
            }
        }

        rearrangeButton = (ImageView)headerContainer.findViewById(R.id.rerrange_button);
        rearrangeButton.setOnClickListener(clickListener);

        rearrangeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        if (headerContainer != null && rearrangeButton != null) {
            rearrangeButton.setVisibility(View.VISIBLE);

        } else {
            showRearrangeButton(clickListener);
        }
    }

    @Override
    public void onStop() {
        // INVISIBLE keeps the button's space in the header, and the null check covers onStop
        // arriving before any onStart.
        if (rearrangeButton != null)
            rearrangeButton.setVisibility(View.INVISIBLE);
    }
}
