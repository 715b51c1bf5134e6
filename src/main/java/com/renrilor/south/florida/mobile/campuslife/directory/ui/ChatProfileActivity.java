/*
 * Collects a chat nickname and an optional profile photo, then connects to SendBird and opens the
 * channel list. Tapping Start either registers a new user through ChatConnectionManager and then
 * logs in, or, when ChatSession already holds a user id, logs in directly; a successful login
 * updates ChatSession, pushes the nickname, uploads any chosen photo and starts the channel
 * screen. Photos come from the gallery or the camera, each gated by storage and camera
 * permissions, and their results land in onActivityResult, which sets imageFile. refreshView
 * rebuilds the form from ChatSession and property flags and runs on create, resume and after
 * login.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatConnectionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.StringCallback;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatUsageCounters;
import com.renrilor.south.florida.mobile.campuslife.chat.support.FilePathResolver;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadFailEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.DeepLinkHandler;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletDubChannelScreen;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.SendBird;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the Start button and for the header navigation buttons; onClick
 * tells them apart by view id.
 */
public class ChatProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance; onCreate resets it to true, and the first whoami
     * failure afterwards triggers a single fetchCurrentUser and sets it to false.
     */
    private static boolean whoamiFailHandled = true;
    private RelativeLayout loginLayout;
    private TextInputLayout usernameLayout;
    private ImageView profileImage;
    private TextInputEditText usernameField;
    private Button startButton;
    /**
     * Icon tint used while the username field does not have focus.
     */
    private int inactiveColor;
    /**
     * Set just before the camera is launched; onActivityResult ignores a 2202 result unless this
     * is true.
     */
    private boolean awaitingCapture = false;
    /**
     * Output location handed to the camera through EXTRA_OUTPUT and read back when the capture
     * result arrives.
     */
    private Uri captureUri = null;
    /**
     * Deep-link "channel" parameter; onResume consumes it once, and only when a user id already
     * exists.
     */
    private String channelName = null;
    /**
     * Static field assigned in onCreate; setLoading and refreshView both depend on it being set.
     */
    private static ContentLoadingProgressBar progressBar;
    /**
     * Locally chosen photo, uploaded only after a successful login; null means nothing is
     * uploaded.
     */
    private File imageFile;

    public void showSetProfileOptionsDialog(View view) {
        String userType[] = new String[]{"Upload a photo", "Take a photo"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set profile image")
                .setItems(userType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The item index follows the array order: 0 opens the gallery and 1 opens
                        // the camera.
                        if (which == 0) {
                            pickImageFromGallery();
                        } else if (which == 1) {
                            captureImage();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the file as the profile image while keeping the session nickname; on success it stores
     * the server's profile URL and shows the local file in iv, and on failure it shows a toast
     * with code:message and a snackbar.
     */
    private void uploadProfileImage(final File file, final ImageView iv) {
        SendBird.updateCurrentUserInfoWithProfileImage(ChatSession.getNickname(), file, new SendBird.UserInfoUpdateHandler() {
            @Override
            public void onUpdated(SendBirdException error) {
                if (error != null) {
                    Toast.makeText(ChatProfileActivity.this, error.getCode() + ":" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    showSnackbar("Update user info failed");
                } else {
                    try {
                        // Any exception here is only printed, so the session URL and the preview
                        // may both stay unchanged.
                        ChatSession.setProfileImageUrl(SendBird.getCurrentUser().getProfileUrl());
                        ImageLoader.load(ChatProfileActivity.this, Uri.fromFile(file).toString(), iv);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        });
    }

    /**
     * Shows progress and disables Start while the user is created; success is judged only by a
     * non-blank result, after which login uses ChatSession's id and nickname rather than the
     * nickName argument.
     */
    private void registerUser(String appUserId, final String nickName) {
        setLoading(true);
        startButton.setEnabled(false);
        ChatConnectionManager.createUser(nickName, new StringCallback() {
            @Override
            public void onResult(String result, Exception error) {
                if(!CommonUtils.isBlank(result))
                    loginChatUser(ChatSession.getUserId(), ChatSession.getNickname());
                else{
                    // On failure the spinner, the button and a toast restore the form so the user
                    // can try again.
                    setLoading(false);
                    Toast.makeText(ChatProfileActivity.this, getString(R.string.chat_get_user_failed_msg), Toast.LENGTH_SHORT).show();
                    startButton.setEnabled(true);
                }
            }
        });
    }


    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /**
     * Creates an empty temp file named "Chat_<millis>…jpg" in the public Pictures directory; any
     * exception yields null, so callers must check.
     */
    private Uri createImageUri(boolean isFileUri) {
        try {
            File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile("Chat_" + System.currentTimeMillis(), ".jpg", picturesDirectory);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isFileUri) {
                return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            } else {
                return Uri.fromFile(imageFile);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    private void updateNickname(final String nickName) {

        // Passes a null profile URL so that only the nickname changes; ChatSession is updated only
        // after the server confirms.
        SendBird.updateCurrentUserInfo(nickName, (String) null, new SendBird.UserInfoUpdateHandler() {
            @Override
            public void onUpdated(SendBirdException error) {
                if (error != null) {

                    Toast.makeText(ChatProfileActivity.this, error.getCode() + ":" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    showSnackbar("Update user nickname failed");

                } else {
                    ChatSession.setNickname(nickName);

                }
            }
        });
    }

    /**
     * Connects as userId; the spinner is hidden whatever the outcome, and on error Start is
     * re-enabled and the session is marked disconnected.
     */
    private void loginChatUser(String userId, final String nickName) {
        ChatConnector.enterChannel(userId, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User loginResponse, SendBirdException error) {
                setLoading(false);
                if(error != null) {
                    Toast.makeText(ChatProfileActivity.this, error.getCode() + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    startButton.setEnabled(true);
                    ChatSession.setConnected(false);
                }else {

                    // Non-blank values from the server overwrite the cached nickname and id;
                    // updateNickname then pushes the nickname the caller passed in.
                    if (!CommonUtils.isBlank(loginResponse.getNickname()))
                        ChatSession.setNickname(loginResponse.getNickname());
                    if (!CommonUtils.isBlank(loginResponse.getUserId()))
                        ChatSession.setUserId(loginResponse.getUserId());
                    ChatSession.setConnected(true);
                    updateNickname(nickName);
                    ChatSessionManager.refreshSession();
                    // A photo picked before login is uploaded now, once a connected user exists.
                    if (imageFile != null)
                        uploadProfileImage(imageFile, profileImage);
                    refreshView();
                    Intent intent = new Intent(ChatProfileActivity.this, DubChannelActivity.class);
                    // Tablets get the tablet channel screen in place of the phone activity.
                    if (TabletHelper.isTablet(ChatProfileActivity.this)) {
                        intent = new Intent(ChatProfileActivity.this, TabletDubChannelScreen.class);
                    }
                    intent.putExtra("track", "ChatList");
                    // CLEAR_TOP with SINGLE_TOP reuses an existing channel screen in the task and
                    // removes any activities above it, rather than stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });
    }



    /**
     * result is the request code (2203 gallery, 2204 camera) that comes back to
     * onRequestPermissionsResult. When the system asks for a rationale, the request waits until
     * the snackbar's OK is tapped.
     */
    private void requestStorageAndCameraPermissions(final int result) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(loginLayout, getString(R.string.chat_permission_description), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Auto background detection is switched off so that moving to the
                            // permission dialog does not count as the app going to background;
                            // onRequestPermissionsResult switches it back on.
                            SendBird.setAutoBackgroundDetection(false);
                            IntentHelper.requestPermissions(ChatProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, result);
                        }
                    })
                    .show();
        } else {
            SendBird.setAutoBackgroundDetection(false);
            IntentHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, result);
        }

    }

    private void showSnackbar(String message) {
        Snackbar.make(loginLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_profile);
        ChatUsageCounters.recordUsage(this, ChatUsageCounters.UsageEvent.OpenChatModule);
        // The banner title extra, when present, overrides the default profile title.
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        if (title == null) title = getString(R.string.chat_profile);
        channelName = DeepLinkHandler.getParameter("channel");
        // Lets a whoami failure during this screen's lifetime trigger one user fetch.
        whoamiFailHandled = true;
        // The tablet layout gets a menu header, other layouts get a back header.
        if (isTabletLayout()) {
            setHeaderWithMenu(title, this);
        } else {
            setHeaderWithBack(title, "", this);
        }
        setHeaderButtonsVisible(false, false, false);

        // A blank whoami property causes a token refresh to be scheduled.
        String ver = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.whoami_app");
        if (CommonUtils.isBlank(ver)) {
            ChatHelper.scheduleTokenRefresh();
        }

        imageFile = null;
        loginLayout = (RelativeLayout) findViewById(R.id.layout_login);
        profileImage = (ImageView) findViewById(R.id.image_view_profile);
        usernameLayout = (TextInputLayout) findViewById(R.id.input_layout_username);
        usernameField = (TextInputEditText) findViewById(R.id.edittext_username);
        // Cleared here; refreshView or a later whoami event fills it in.
        usernameField.setText("");
        setupUsernameFocus();
        inactiveColor = ContextCompat.getColor(this, (R.color.login_inactive_color));
        usernameField.setSelectAllOnFocus(true);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar_login);
        ChatHelper.getInstance().applySettings(getApplicationContext());
        ChatThemeColors.loadChatProperties(this);
        ((TextView) findViewById(R.id.blocktext)).setVisibility(View.GONE);
        // disable blocked users
        if ( ChatSession.isChatBlocked() ) {
            findViewById(R.id.chat_container_id).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.blocktext)).setVisibility(View.VISIBLE);
        } else {
            refreshView();
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    /**
     * Permission results can also arrive as an EventBus event, where index is the request code and
     * ids are the grant results; only grantResults is read, so the empty permissions array is
     * harmless.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds resultEvent) {
        IntentHelper.unregisterActivity(this);
        onRequestPermissionsResult(resultEvent.index, new String[0], resultEvent.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restores the background detection that was disabled before the request.
        SendBird.setAutoBackgroundDetection(true);
        switch (requestCode) {
            case 2203:
                // Only the first result is checked; it belongs to WRITE_EXTERNAL_STORAGE, the
                // first permission requested.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    pickImageFromGallery();
                }
                break;
            case 2204:
                // The camera permission is checked live, on top of the storage result at index 0.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    captureImage();
                }
                break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        refreshView();

        // Opens the channel list once for a deep link; channelName is cleared first so later
        // resumes do not repeat the jump.
        if(!CommonUtils.isBlank(ChatSession.getUserId()) && !CommonUtils.isBlank(channelName)){
            channelName = null;
            Intent intent = new Intent(this, DubChannelActivity.class);
            intent.putExtra("track", "ChatList");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onDestroy, so permission and whoami events
        // reach the activity during that span.
        EventBusHelper.registerEventBus(this);


    }

    private void refreshView() {
        progressBar.hide();

        ((TextView) findViewById(R.id.choose_photo_textview)).setTextColor(ChatThemeColors.getLoginSelectPhotoButtonText(this));
        // A stored photo URL is loaded into the preview, and the "choose photo" text is hidden.
        String photo = ChatSession.getProfileImageUrl();
        if (!CommonUtils.isBlank(photo)) {
            ImageLoader.load(this, photo, profileImage);
            ((TextView) findViewById(R.id.choose_photo_textview)).setVisibility(View.GONE);
        }

        String nick = ChatSession.getNickname();
        // A known user sees the cached nickname; otherwise the pending username is shown, with
        // blank or the literal "null" shown as empty.
        if (!CommonUtils.isBlank(ChatSession.getUserId())) {
            usernameField.setText(CommonUtils.isBlank(nick)?"":nick);
            usernameField.setEnabled(false);
        } else {
            String pendingNick = ChatSession.getPendingUsername();
            usernameField.setText(CommonUtils.isBlank(pendingNick)||pendingNick.equalsIgnoreCase("null")?"":pendingNick);
        }

        // startButton is only assigned here, so refreshView must run before registerUser or
        // loginChatUser touch it.
        startButton = (Button) findViewById(R.id.btnStart);
        ThemeTint.tintButtonBackground(startButton, ChatThemeColors.getLoginStartChattingButtonBackground(this));
        startButton.setTextColor(ChatThemeColors.getLoginStartChattingButtonText(this));
        startButton.setText(R.string.chat_start_connect);
        // Controls are reset to enabled here; only the disabled-profile and chat-allowed checks
        // below can turn them off again.
        usernameField.setEnabled(true);
        ((TextView) findViewById(R.id.choose_photo_textview)).setEnabled(true);
        startButton.setEnabled(true);
        startButton.setOnClickListener(this);

        // check for disabled chat profile
        String disableChatProfileStr = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_disabled_profile");
        // The property must equal exactly "true" (case-sensitive) to lock the profile.
        if(!CommonUtils.isBlank(disableChatProfileStr) && disableChatProfileStr.equals("true")){
            ((TextView) findViewById(R.id.unabletext)).setVisibility(View.VISIBLE);
            setPasswordIcon(ThemeTint.accentColor(getApplicationContext()));
            usernameField.setEnabled(false);
            ((TextView) findViewById(R.id.choose_photo_textview)).setVisibility(View.GONE);
        }

        // When chat is not allowed, the click listener is also removed, so the button can do
        // nothing even if it were enabled again.
        if (!ChatSession.isChatAllowed()) {
            startButton.setEnabled(false);
            startButton.setOnClickListener(null);
            ((TextView) findViewById(R.id.choose_photo_textview)).setEnabled(false);
            usernameField.setEnabled(false);
        }
    }

    private void setupUsernameFocus() {
        // Tints the username icon with the accent color while focused and with inactiveColor
        // otherwise.
        usernameField.setOnFocusChangeListener((view, hasFocus) -> {
            setUsernameIcon(hasFocus?ThemeTint.accentColor(getApplicationContext()):inactiveColor);
        });
    }

    private void submitUsername() {
        // saving the username
        String text = usernameField.getText().toString();
        // A blank name stops here with a toast and no network call.
        if (CommonUtils.isBlank(text)) {
            Toast.makeText(this, getString(R.string.chat_username_required_msg), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The nickname is cached before registration, so registerUser's login step reads it
            // back from ChatSession.
            ChatSession.setNickname(text);
        }
        registerUser(ChatSession.getAppUserId(), text);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Either header navigation button closes the screen.
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            finish();
        } else if (id == R.id.btnStart) {
            // With no stored user id the username path registers first; otherwise the user logs in
            // directly with the cached credentials.
            if (CommonUtils.isBlank(ChatSession.getUserId())) {
                submitUsername();
            } else {
                setLoading(true);
                loginChatUser(ChatSession.getUserId(), ChatSession.getNickname());
            }
        }
    }

    @Subscribe
    public void onWhoamiLoadEvent(WhoamiLoadEvent whoamiloadok) {
        // Events that arrive while finishing are dropped.
        if(isFinishing()) return;
        // Without a thread mode the subscriber runs on the posting thread, so the field update is
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a non-blank pending name overwrites what is in the field.
                String nick = ChatSession.getPendingUsername();
                if(!CommonUtils.isBlank(nick))
                    usernameField.setText(nick);
            }});
    }

    @Subscribe
    public void onWhoamiLoadFailEvent(WhoamiLoadFailEvent whoamiloadfailed) {
        if(isFinishing()) return;
        // After the first handled failure, later failures are ignored until onCreate resets the
        // flag.
        if(!whoamiFailHandled) return;
        ChatHelper.getInstance().fetchCurrentUser();
        whoamiFailHandled = false;
    }

    public void setUsernameIcon(int color) {
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_login_id);
        // SRC_IN replaces the drawable's colors with the given color and keeps its shape.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        usernameField.setCompoundDrawablesWithIntrinsicBounds(icon,
                null, null, null);
    }

    public void setPasswordIcon(int color) {
        // Swaps the field's leading icon to the password drawable; used when the chat profile is
        // disabled.
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_login_password);
        usernameField.setCompoundDrawablesWithIntrinsicBounds(icon,
                null, null, null);
    }

    private void pickImageFromGallery(){
        // Only storage permission is needed to pick from the gallery; the result comes back with
        // request code 2201.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStorageAndCameraPermissions(2203);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Image"), 2201);
            // Turned off while the chooser is open and restored in onActivityResult.
            SendBird.setAutoBackgroundDetection(false);
        }
    }

    private void captureImage() {
        // Capture needs both storage and camera permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestStorageAndCameraPermissions(2204);
        } else {
            awaitingCapture = true;
            captureUri = createImageUri(false);
            // Without a target URI the capture is abandoned and the flag is cleared.
            if (captureUri == null) {
                awaitingCapture = false;
                showSnackbar("Unable to create image file");
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            // A FileProvider URI needs an explicit grant, so every camera app that can handle the
            // intent gets read and write access.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, captureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, 2202);
            SendBird.setAutoBackgroundDetection(false);
        }
    }

    @Override
    public void onActivityResult(int ri, int resultCode, Intent data) {
        super.onActivityResult(ri, resultCode, data);
        // A gallery result is resolved to a file path through the "path" key; the file is
        // previewed now and uploaded only after login.
        if (ri == 2201 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri imageURI = data.getData();
            Hashtable<String, Object> fileData = FilePathResolver.getFileInfo(this, imageURI);
            if (fileData != null && fileData.get("path") != null) {
                String path = (String) fileData.get("path");
                imageFile = new File(path);
                ImageLoader.load(this, Uri.fromFile(imageFile).toString(), profileImage);
            }
        } else if (ri == 2202  && resultCode == Activity.RESULT_OK) {
            // A capture result is used only when this activity started the capture and captureUri
            // is set.
            if (!awaitingCapture) {
                return;
            }
            File captureFile = null;
            // Resolves the content URI back to a file path; a blank path leaves imageFile
            // unchanged.
            String filePath = FilePathResolver.getPath(getApplicationContext(), captureUri);
            if (!CommonUtils.isBlank(filePath)) {
                captureFile = new File(filePath);
                imageFile = captureFile;
                ImageLoader.load(this, Uri.fromFile(imageFile).toString(), profileImage);
            }
            awaitingCapture = false;
        }else if(ri == 2205){
            refreshView();
        }
        // Restores background detection after every result, whatever its code.
        SendBird.setAutoBackgroundDetection(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reruns onResume, which refreshes the form and runs the deep-link check again.
        onResume();
    }

}
