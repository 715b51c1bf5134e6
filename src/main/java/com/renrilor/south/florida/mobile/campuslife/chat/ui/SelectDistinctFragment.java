/*
 * Shows one checkbox preset from the session's distinct flag. Each change writes the flag back
 * before telling a listening host, and on resume it asks a CreateGroupChannelActivity host to show
 * step index 1.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Second step of creating a group channel: whether a channel with the same members is reused
 * (distinct). The choice is kept in ChatSession and reported to the activity (a
 * DistinctChangeListener).
 */
public class SelectDistinctFragment extends Fragment {

    public interface DistinctChangeListener {
        void onDistinctChanged(boolean isChecked);
    }

    public static SelectDistinctFragment newInstance() {
        return new SelectDistinctFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_distinct, container, false);
        CheckBox distinctBox = (CheckBox) rootView.findViewById(R.id.checkbox_select_distinct);
        // Set before the listener is attached, so the preset value doesn't write to the session or
        // notify the host.
        distinctBox.setChecked(ChatSession.isDistinct());
        distinctBox.setOnCheckedChangeListener((button, isChecked) -> {
            ChatSession.setDistinct(isChecked);
            // The session is updated even when the host doesn't listen.
            if (getActivity() instanceof DistinctChangeListener) {
                ((DistinctChangeListener) getActivity()).onDistinctChanged(isChecked);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Step indices start at 0, which SelectUserFragment shows, so this screen is the second
        // step.
        if (getActivity() instanceof CreateGroupChannelActivity) {
            ((CreateGroupChannelActivity) getActivity()).showStep(1);
        }
    }
}
