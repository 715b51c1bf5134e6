/*
 * A row of equal-width ModuleManagementButton tiles, one per model, that acts as a single-choice
 * group. setModels rebuilds the row, and each tile's click comes back to onClick. onClick checks
 * that tile, reports its model to the selection listener and unchecks the rest. setChecked selects
 * a tile from code through the same path.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Listener;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

import java.util.List;

public class ModulesManagementButtonsCoordinator extends LinearLayout implements View.OnClickListener{
    private Listener<ModulePosition> listener;

    public ModulesManagementButtonsCoordinator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a weight sum of 1, giving each tile a weight of 1/n splits the width evenly.
        setWeightSum(1);
    }

    public void setSelectionListener(Listener<ModulePosition> listener) {
        this.listener = listener;
    }

    public void setModels(List<ModulePosition> models) {
        removeAllViews();

        for (ModulePosition model: models) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            ModuleManagementButton button = (ModuleManagementButton) layoutInflater
                    .inflate(R.layout.module_management_button_layout, this, false);
            button.setModel(model);
            button.setOnClickListener(this);
            LayoutParams params = (LayoutParams) button.getLayoutParams();
            // For example, 4 models give each tile 0.25, which adds up to the weight sum of 1. An
            // empty list skips the loop, so the division never runs with zero.
            params.weight = (float) 1 / models.size();
            addView(button, button.getLayoutParams());
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ModuleManagementButton) {
            ModuleManagementButton clicked = (ModuleManagementButton) v;
            clicked.setChecked(true);
            // The listener is optional; the checked state still updates without one.
            if (listener != null) {
                listener.onEvent(clicked.getModel());
            }

            for(int i = 0; i < getChildCount(); i = i + 1) {
                // Every child is cast to ModuleManagementButton, which holds while setModels is
                // the only code adding children.
                ModuleManagementButton checkedButton = (ModuleManagementButton) getChildAt(i);
                if (checkedButton != clicked) {
                    checkedButton.setChecked(false);
                }
            }
        }
    }

    public void setChecked(ModulePosition model) {
        for (int i = 0; i < getChildCount(); i = i + 1) {
            ModuleManagementButton currentButton = (ModuleManagementButton) getChildAt(i);
            // Matches by reference, so the model must be the same instance that was passed to
            // setModels; if none matches, the selection is left unchanged.
            if (currentButton.getModel() == model) {
                // Going through onClick also notifies the listener, as a user tap would.
                onClick(currentButton);
                break;
            }
        }
    }
}
