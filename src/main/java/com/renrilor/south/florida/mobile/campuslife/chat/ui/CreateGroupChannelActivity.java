/*
 * Lets the user pick users for a new group channel and creates it through SendBird, handing the
 * new channel's URL back to the activity that started it. onCreate puts SelectUserFragment in the
 * container only on first creation, then wires the next and create buttons. The hosted fragments
 * report back through onUserSelected and onDistinctChanged, which update selectedUserIds and
 * distinct. The create button is enabled only while at least one user is selected. Its click sends
 * that list and the session's distinct flag to createChannel, which finishes with RESULT_OK and
 * the URL under "EXTRA_NEW_CHANNEL_URL" on success.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupChannelActivity extends AppCompatActivity implements SelectDistinctFragment.DistinctChangeListener, SelectUserFragment.UserSelectionListener {

    /**
     * Current wizard step, starting at 0; both button handlers act only at step 0, and showStep is
     * the only place that changes it.
     */
    private int step;
    /**
     * Users picked so far, in pick order. A user reported selected twice is stored twice, and each
     * deselect removes one copy.
     */
    private List<String> selectedUserIds;
    /**
     * Starts true and follows the checkbox through onDistinctChanged, but the create click
     * overwrites it with ChatSession.isDistinct() before use.
     */
    private boolean distinct = true;
    private Button nextButton;
    private Button createButton;

    public CreateGroupChannelActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_group_channel);
        this.selectedUserIds = new ArrayList<>();
        // On recreation the fragment manager restores the existing fragment itself, so the user
        // list is only installed here when there is no saved state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            SelectUserFragment fragment = SelectUserFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.container_create_group_channel, fragment).commit();
        }

        this.nextButton = (Button)this.findViewById(R.id.button_create_group_channel_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(CreateGroupChannelActivity.this.step == 0) {
                    FragmentManager fragmentManager = CreateGroupChannelActivity.this.getSupportFragmentManager();
                    SelectDistinctFragment fragment = SelectDistinctFragment.newInstance();
                    // Added to the back stack so Back returns to the user selection instead of
                    // closing the activity.
                    fragmentManager.beginTransaction().replace(R.id.container_create_group_channel, fragment).addToBackStack(null).commit();
                }

            }
        });
        // Both buttons start disabled; the create button is enabled later by onUserSelected.
        this.nextButton.setEnabled(false);
        this.createButton = (Button)this.findViewById(R.id.button_create_group_channel_create);
        this.createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(CreateGroupChannelActivity.this.step == 0) {
                    // The session's flag replaces whatever onDistinctChanged stored, and that
                    // value goes to createChannel.
                    CreateGroupChannelActivity.this.distinct = ChatSession.isDistinct();
                    CreateGroupChannelActivity.this.createChannel(CreateGroupChannelActivity.this.selectedUserIds, CreateGroupChannelActivity.this.distinct);
                }

            }
        });
        this.createButton.setEnabled(false);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The menu item with this id is treated as back navigation and consumed; any other item
        // goes to the superclass.
        if(itemId == 16908332) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onUserSelected(boolean isSelected, String userId) {
        if(isSelected) {
            this.selectedUserIds.add(userId);
        } else {
            this.selectedUserIds.remove(userId);
        }

        // Example: selecting A then B gives size 2 and enables create; deselecting both brings the
        // size to 0 and disables it again.
        this.createButton.setEnabled(this.selectedUserIds.size() > 0);
    }

    @Override
    public void onDistinctChanged(boolean isChecked) {
        this.distinct = isChecked;
    }

    /**
     * Accepts only steps 0 and 1; any other value returns before the buttons are touched. For a
     * valid step the create button is shown and next is hidden.
     */
    void showStep(int nextStep) {
        switch(nextStep) {
            case 0:
                this.step = 0;
                break;
            case 1:
                this.step = 1;
                break;
            default:
                return;
        }

        this.createButton.setVisibility(View.VISIBLE);
        this.nextButton.setVisibility(View.GONE);
    }

    private void createChannel(List<String> userIds, boolean isDistinct) {

        GroupChannel.createChannelWithUserIds(userIds, isDistinct, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(GroupChannel groupChannel, SendBirdException error) {
                // On error no result is set and the activity stays open, so the user can press
                // create again.
                if (error != null) {
                    return;
                }

                Intent intent = new Intent();
                // DubChannelListFragment.onActivityResult reads the URL under this key to open the
                // new chat.
                intent.putExtra("EXTRA_NEW_CHANNEL_URL", groupChannel.getUrl());
                CreateGroupChannelActivity.this.setResult(Activity.RESULT_OK, intent);
                CreateGroupChannelActivity.this.finish();
            }
        });
    }

}
