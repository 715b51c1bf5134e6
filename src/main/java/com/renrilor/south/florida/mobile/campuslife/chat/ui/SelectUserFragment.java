/*
 * onCreateView rebuilds the candidate map, with departments first and then members of the listed
 * group channels. It hands the map to an adapter that takes a snapshot of the ids in that order.
 * Ticks are kept in the fragment's selected set, so they survive row recycling, and each change
 * goes on to the host if it listens. Users added to the map after the adapter is built appear only
 * when a new view is created.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.User;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * First step of creating a group channel: pick the members, from the departments and the people
 * the user already chats with. Each tick is reported to the activity (a UserSelectionListener).
 */
public class SelectUserFragment extends Fragment {

    public interface UserSelectionListener {
        void onUserSelected(boolean isSelected, String userId);
    }

    /** Name by chat user id. */
    private final Map<String, String> users = new LinkedHashMap<>();
    /**
     * Chat user ids ticked so far. Every bind reads it, so recycled rows show the right state.
     */
    private final Set<String> selected = new HashSet<>();

    public static SelectUserFragment newInstance() {
        return new SelectUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_user, container, false);
        loadUsers();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_select_user);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new UserAdapter());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof CreateGroupChannelActivity) {
            ((CreateGroupChannelActivity) getActivity()).showStep(0);
        }
    }

    private void loadUsers() {
        users.clear();
        // The current user is left out of the channel members below.
        String me = ChatSession.getUserId();
        for (JSONObject department : ChatHelper.getDepartments()) {
            // Departments with a blank or missing chat id are left out.
            String chatId = department.optString("chatId", null);
            if (!CommonUtils.isBlank(chatId)) {
                // A missing department name falls back to the chat id.
                users.put(chatId, department.optString("name", chatId));
            }
        }
        // Reads the shared ChatHelper channel list as it is now; channels that are not group
        // channels add nobody.
        for (ChatItem channel : ChatHelper.channels) {
            if (channel.getChannel() instanceof GroupChannel) {
                for (User member : ((GroupChannel) channel.getChannel()).getMembers()) {
                    String id = member.getUserId();
                    // The first entry for an id wins. For example, a member whose id is also a
                    // department chat id keeps the department's name.
                    if (!id.equals(me) && !users.containsKey(id)) {
                        // A blank nickname shows as the user id.
                        users.put(id, CommonUtils.isBlank(member.getNickname()) ? id : member.getNickname());
                    }
                }
            }
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserHolder> {
        /**
         * A snapshot of the keys taken when the adapter is made, in insertion order because the
         * map is a LinkedHashMap.
         */
        private final List<String> ids = new ArrayList<>(users.keySet());

        @Override
        public int getItemCount() {
            return ids.size();
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_select_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            final String id = ids.get(position);
            // The old listener is removed first. Otherwise the setChecked call below would fire it
            // for the previously bound id and change that id's selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setText(users.get(id));
            holder.checkBox.setChecked(selected.contains(id));
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) {
                    selected.add(id);
                } else {
                    selected.remove(id);
                }
                // The selection set changes even when the host doesn't listen.
                if (getActivity() instanceof UserSelectionListener) {
                    ((UserSelectionListener) getActivity()).onUserSelected(isChecked, id);
                }
            });
        }
    }

    private static class UserHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        UserHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_select_user);
        }
    }
}
