/*
 * Screen where the user types a name and creates an open SendBird channel with it. onCreate builds
 * the header with the banner title extra or a default string: menu style on tablet layouts, back
 * style otherwise. It then wires the name field and the create button. A TextWatcher keeps hasName
 * matching whether the field has text and toggles the button only when that changes. On success
 * the activity finishes with RESULT_OK and an intent with no extras. On error it stays open.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.SendBirdException;

public class CreateOpenChannelActivity extends com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity
        implements View.OnClickListener{

    private TextInputEditText nameInput;
    private Button createButton;
    private InputMethodManager inputMethodManager;
    /**
     * Whether the name field held text at the last change; it starts false, so the create button
     * starts disabled.
     */
    private boolean hasName;

    public CreateOpenChannelActivity() {
        hasName = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_open_channel);
        this.inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        String title = this.getIntent().getStringExtra("com.dub.app.banner_title");
        // The banner title extra is optional; without it the chat profile string is used.
        if(title == null) title = this.getString(R.string.chat_profile);
        if (isTabletLayout()) {
            setHeaderWithMenu(title, this);
        } else {
            setHeaderWithBack(title, "", this);
        }
        // All three header buttons are hidden; navigation comes from the header set up just above.
        setHeaderButtonsVisible(false,false,false);
        this.nameInput = (TextInputEditText)this.findViewById(R.id.edittext_create_open_channel_name);
        this.createButton = (Button)this.findViewById(R.id.button_create_open_channel);
        this.createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is sent exactly as typed, not trimmed, so a name of only spaces still
                // counts as present.
                CreateOpenChannelActivity.this.createChannel(CreateOpenChannelActivity.this.nameInput.getText().toString());
            }
        });
        this.createButton.setEnabled(this.hasName);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is touched only when emptiness flips. Example: typing "a" into an
                // empty field gives length 1 with hasName false, so create is enabled and hasName
                // becomes true. Typing "b" next returns early. Deleting everything gives length 0
                // and disables the button.
                if (s.length() == 0) {
                    if (!CreateOpenChannelActivity.this.hasName) return;
                    CreateOpenChannelActivity.this.createButton.setEnabled(false);
                    CreateOpenChannelActivity.this.hasName = false;
                } else {
                    if (CreateOpenChannelActivity.this.hasName) return;
                    CreateOpenChannelActivity.this.createButton.setEnabled(true);
                    CreateOpenChannelActivity.this.hasName = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen pauses, so it does not stay up over the next
        // screen.
        this.inputMethodManager.hideSoftInputFromWindow(this.nameInput.getWindowToken(), 0);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void createChannel(String openChannelName) {
        // Only the name is supplied; the other three arguments are passed as null.
        OpenChannel.createChannel(openChannelName, null, null, null, new OpenChannel.OpenChannelCreateHandler() {
            @Override
            public void onResult(OpenChannel openChannel, SendBirdException error) {
                if (error != null) {
                    return;
                }

                Intent intent = new Intent();
                // No channel data is attached, so the caller learns only that creation succeeded.
                CreateOpenChannelActivity.this.setResult(Activity.RESULT_OK, intent);
                CreateOpenChannelActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both the header navigation and the left header button close the screen with finish(),
        // without going through onBackPressed.
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            finish();
        }
    }
}
