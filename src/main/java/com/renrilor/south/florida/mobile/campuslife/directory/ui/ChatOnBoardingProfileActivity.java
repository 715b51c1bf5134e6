/*
 * Lets the user pick a chat nickname and an optional profile photo, then creates the chat user and
 * connects to the chat service. On a successful connection it stores the session data, sends the
 * nickname, uploads the chosen photo and marks chat onboarding completed before moving to the next
 * onboarding step. The chosen photo, from the gallery or the camera, is only held in
 * selectedImageFile until the login succeeds. Permission requests and picker or camera launches
 * share two request codes, so onRequestPermissionsResult reopens the same action and
 * onActivityResult collects its file. SendBird auto background detection is turned off around each
 * external screen and turned back on when its result arrives. Whoami events from the event bus
 * fill in the username or trigger one refetch.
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
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatConnectionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.StringCallback;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.FilePathResolver;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadFailEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/****
 * Chat profile setup screen
 ****/
public class ChatOnBoardingProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These codes are used both for startActivityForResult and for the permission requests, so
     * onRequestPermissionsResult and onActivityResult branch on the same two values.
     */
    public static final int REQUEST_CHOOSE_IMAGE = 240;
    public static final int REQUEST_CAMERA_CAPTURE = 241;

    private CoordinatorLayout coordinatorLayout;
    private ContentLoadingProgressBar progressBar;
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameEditText;
    private Button skipButton, nextButton;
    /**
     * Icon tint used when the username field loses focus. It is set after the focus listener is
     * installed, and the listener reads it only when focus changes.
     */
    private int inactiveColor;

    private ImageView profileImageView;

    /**
     * Static, so it is shared by every instance of the screen. onCreate resets it to true, and
     * onWhoamiLoadFailEvent sets it to false after its first refetch, so only one refetch happens
     * per screen creation.
     */
    private static boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_profile_onboarding);

        // When nothing is stored under this whoami property key, a token refresh is scheduled
        // before the screen is built.
        if(CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.vanilla.whoami_app"))){
            ChatHelper.scheduleTokenRefresh();
        }
        Analytics.getInstance().trackScreen("Chat OnBoarding Profile");
        setHeaderWithBack(getString(R.string.chat_profile), "", null);

        // Settings and theme colors must be loaded before bindViews runs, because bindViews reads
        // ChatThemeColors for the label and button colors.
        ChatHelper.getInstance().applySettings(getApplicationContext());
        ChatThemeColors.loadChatProperties(this);

        // Each new screen starts without a photo. loadChatUser uploads a photo only when this
        // field is non-null.
        selectedImageFile = null;

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_login);

        profileImageView = (ImageView) findViewById(R.id.image_view_profile);

        usernameLayout = (TextInputLayout) findViewById(R.id.input_layout_username);
        usernameEditText = (TextInputEditText) findViewById(R.id.edittext_username);
        usernameEditText.setText("");

        String username =ChatSession.getPendingUsername();
        // A blank pending name, or the literal text "null" in any letter case, leaves the field
        // empty. Any other value is shown as the editable default.
        usernameEditText.setText(CommonUtils.isBlank(username) || username.equalsIgnoreCase("null") ? "" : username);
        setupUsernameFocusListener();
        inactiveColor = ContextCompat.getColor(this, R.color.login_inactive_color);
        usernameEditText.setSelectAllOnFocus(true);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar_login);
        // The Next button must be looked up before bindViews runs, since bindViews tints it and
        // attaches the click listener.
        nextButton = (Button) findViewById(R.id.btnConfigure);
        bindViews();

        firstLoad = true;

        TextView title = (TextView) findViewById(R.id.header_title_id);
        title.setGravity(Gravity.CENTER);


        String disabled = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_disabled_profile");
        // Editing is locked only when the property equals exactly "true". The name field is
        // disabled and the photo label hidden, but the Next button stays active and submits the
        // prefilled name.
        if (!CommonUtils.isBlank(disabled) && disabled.equals("true")) {
            TextView unableText= (TextView) findViewById(R.id.unabletext);
            unableText.setVisibility(View.VISIBLE);
            setPasswordIcon(ThemeTint.accentColor(getApplicationContext()));
            usernameEditText.setEnabled(false);
            TextView choosePhoto= (TextView) findViewById(R.id.choose_photo_textview);
            choosePhoto.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart.
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Turns back on the background detection that was switched off just before the system
        // permission dialog was shown.
        SendBird.setAutoBackgroundDetection(true);

        switch (requestCode) {
            case REQUEST_CHOOSE_IMAGE: // prompt users for photo and then attempt to upload it
                // Both permissions are always requested together, but for the gallery only the
                // first result (storage write) is checked. openGalleryPicker checks the permission
                // again before it opens the picker.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGalleryPicker();
                }
                break;
            case REQUEST_CAMERA_CAPTURE: // prompt users for camera permission then capture or take photo then upload it
                // both the storage and the camera permission are needed
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // For example, results of [GRANTED, DENIED] start nothing, while [GRANTED]
                    // alone passes this test. openCameraCapture then checks both permissions again
                    // and requests them again if the camera is still missing.
                    openCameraCapture();

                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick (any result other than OK) leaves the earlier selection in place. Only
        // the "path" entry of the resolved file info is used.
        if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            final Hashtable<String, Object> fileData = FilePathResolver.getFileInfo(this, data.getData());
            if (fileData != null) {
                final String path = (String) fileData.get("path");
                if (path != null) {

                    // Keep the image file so it can be uploaded after the chat login succeeds
                    selectedImageFile = new File(path);
                    ImageLoader.load(this, Uri.fromFile(selectedImageFile).toString(), profileImageView);
                }
            }

        } else if (requestCode == REQUEST_CAMERA_CAPTURE && resultCode == Activity.RESULT_OK) {
            // This branch is handled only after openCameraCapture has set the flag. The result
            // intent is not read, because the camera writes to the cameraImageUri that was passed
            // as EXTRA_OUTPUT.
            if (!pendingCameraCapture) {
                return;
            }
            String path = FilePathResolver.getPath(getApplicationContext(), cameraImageUri);
            if (!CommonUtils.isBlank(path)) {
                selectedImageFile = new File(path);
                ImageLoader.load(this, Uri.fromFile(selectedImageFile).toString(), profileImageView);
            }
            pendingCameraCapture = false;
        }
        // This runs after every result, cancelled ones included, so the detection switched off
        // when the picker or camera was launched is always restored here.
        SendBird.setAutoBackgroundDetection(true);
    }

    /**
     * The index of the tapped option picks the path: 0 opens the gallery and 1 opens the camera.
     * Each of those methods checks its own permissions before launching anything.
     */
    public void showSetProfileOptionsDialog(View view){
        String[] options = {"Upload a photo", "Take a photo"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set profile image")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openGalleryPicker();
                        } else if (which == 1) {
                            openCameraCapture();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /****
     * Requests the storage write and camera permissions
     * @param requestCode
     */
    private void requestPermissions(final int requestCode) {
        // If the system reports that a storage rationale should be shown, a snackbar explains why,
        // and the request goes out only when the user taps OK. Otherwise the request is sent at
        // once. Both paths ask for storage and camera together, whichever code is passed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(coordinatorLayout, getString(R.string.chat_permission_description),
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Detection is switched off right before the system dialog appears and
                            // is restored in onRequestPermissionsResult.
                            SendBird.setAutoBackgroundDetection(false);
                            ActivityCompat.requestPermissions(ChatOnBoardingProfileActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA},
                                    requestCode);
                        }
                    })
                    .show();
        } else {
            SendBird.setAutoBackgroundDetection(false);
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    requestCode);
        }
    }


    /****
     * Shows a short snackbar message
     * @param message snackbar display message
     */
    private void showSnackbar(String message){
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /****
     * Binder for the photo label, the skip button and the next button for submitting username
     */
    private void bindViews() {
        TextView choosePhotoTextView = (TextView) findViewById(R.id.choose_photo_textview);
        choosePhotoTextView.setTextColor(ChatThemeColors.getLoginSelectPhotoButtonText(this));

        // Skip and Next share this activity as their click listener, and onClick tells them apart
        // by view id.
        skipButton = (Button) findViewById(R.id.btnSkipDone);
        skipButton.setOnClickListener(this);

        ThemeTint.tintButtonBackground(nextButton, ChatThemeColors.getLoginStartChattingButtonBackground(ChatOnBoardingProfileActivity.this));
        nextButton.setTextColor(ChatThemeColors.getLoginStartChattingButtonText(ChatOnBoardingProfileActivity.this));
        nextButton.setText(R.string.chat_next_button_text);
        nextButton.setOnClickListener(this);
    }

    /****
     * Focus listener for username field. Change the field ID on text field icon to accent color
     */
    private void setupUsernameFocusListener(){
        // When focused, the icon takes the theme accent color; when not, it takes inactiveColor.
        // Both go through setIdIconTint, which rebuilds the drawable.
        usernameEditText.setOnFocusChangeListener((v, hasFocus) -> {
            final int color = hasFocus ? ThemeTint.accentColor(getApplicationContext()) : inactiveColor;
            setIdIconTint(color);
        });
    }

    /****
     * User presses the next button. Validate username field and launch user into chat process
     */
    private void onNextClicked() {
        final String username = usernameEditText.getText().toString();

        // A blank name stops here with a toast, and no chat calls are made.
        if (CommonUtils.isBlank(username)) {
            Toast.makeText(ChatOnBoardingProfileActivity.this, getString(R.string.chat_username_required_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The nickname is stored before createUser runs, and the success path reads it back
        // through ChatSession.getNickname.
        ChatSession.setNickname(username);
        initChatUser(ChatSession.getAppUserId(), username);
    }

    /****
     * Creates the chat user and starts the chat login
     * @param userId ID of the current account
     * @param username User display name
     */
    private void initChatUser(final String userId, String username) {
        // Login to chat
        setLoading(true);
        // Disabled to block a second submission while user creation and login are running. Every
        // failure branch turns it back on.
        nextButton.setEnabled(false);

        ChatConnectionManager.createUser(username, new StringCallback() {
            @Override
            public void onResult(final String value, Exception error) {
                // Any non-blank value counts as success, whatever the error argument holds. The
                // login then uses the user id and nickname stored in ChatSession, not the callback
                // value.
                if (!CommonUtils.isBlank(value)) {
                    loadChatUser(ChatSession.getUserId(), ChatSession.getNickname());
                } else {
                    setLoading(false);
                    Toast.makeText(ChatOnBoardingProfileActivity.this, getString(R.string.chat_get_user_failed_msg), Toast.LENGTH_SHORT).show();
                    nextButton.setEnabled(true);
                }
            }
        });

        // Onboarding is completed and the flow continued only once the channel login succeeds;
        // the nickname and image callbacks can still run after this screen has moved on.
    }

    /****
     * Connects the user to the chat service
     * @param token value used to connect to the chat service
     * @param id nickname of the current account
     */
    private void loadChatUser(String token, final String id) {
        ChatConnector.enterChannel(token, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User user, SendBirdException error) {
                // The spinner is hidden for both outcomes of the connect attempt.
                setLoading(false);

                // On failure the code and message are shown, Next is re-enabled and the session is
                // marked disconnected, so the user stays on this screen and can retry.
                if (error != null) {
                    Toast.makeText(ChatOnBoardingProfileActivity.this, error.getCode() + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    nextButton.setEnabled(true);
                    ChatSession.setConnected(false);
                    return;
                } else {
                    // The typed name is stored first and then replaced by the server's nickname
                    // when that is non-blank. For example, typed "sam" and server "Sam R" leave
                    // the session holding "Sam R" until updateNickname's success callback sets
                    // "sam" again.
                    ChatSession.setNickname(id);

                    if (!CommonUtils.isBlank(user.getNickname())) {
                        ChatSession.setNickname(user.getNickname());
                    }

                    ChatSession.setProfileImageUrl(user.getProfileUrl());
                    ChatSession.setConnected(true);

                    // Both updateNickname and uploadProfileImage are asynchronous, and
                    // finishOnboarding does not wait for either of them.
                    updateNickname(id);

                    ChatSessionManager.refreshSession();

                    // The upload sends whatever nickname the session holds at this moment.
                    if(selectedImageFile!=null){
                        uploadProfileImage(selectedImageFile, profileImageView);
                    }

                    Main.getOnboarding().markChatCompleted();

                    finishOnboarding();
                }
            }
        });
    }

    /****
     * Updates the nickname in chat service layer
     * @param username
     */
    private void updateNickname(final String username) {
        // Only the nickname is sent here; the profile URL argument is passed as null.
        SendBird.updateCurrentUserInfo(username, (String) null, new SendBird.UserInfoUpdateHandler() {
            @Override
            public void onUpdated(SendBirdException error) {
                // A failure shows both a toast with the error code and a snackbar. The session
                // nickname keeps the value loadChatUser stored.
                if (error != null) {
                    Toast.makeText(ChatOnBoardingProfileActivity.this, error.getCode() + ":" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    showSnackbar("Update user nickname failed");
                } else {
                    ChatSession.setNickname(username);
                }
            }
        });
    }



    /**
     * Photo state shared across callbacks. onActivityResult sets selectedImageFile and
     * loadChatUser reads it. openCameraCapture sets cameraImageUri and pendingCameraCapture, and
     * onActivityResult consumes them.
     */
    private File selectedImageFile;
    private Uri cameraImageUri = null;
    private boolean pendingCameraCapture = false;

    /****
     * Handles next button or skip button actions
     * @param view calling view
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSkipDone:
                // Skip goes straight to the next onboarding step without creating a chat user.
                finishOnboarding();
                break;
            case R.id.btnConfigure:
                onNextClicked();
                break;
        }
    }

    /****
     * Overriden back button functionality to leave chat feature tour process.
     */
    @Override
    public void onBackPressed() {
        // Back goes through finish, so the ONBOARDING extra handling below also applies here.
        finish();
    }

    /****
     * Finishes the chat tour
     */
    private void finishOnboarding(){
        // This does not close the screen itself. It starts the next onboarding step and then sets
        // result code 120 for the caller.
        leaveMainFlow();
        setResult(120, null);
    }

    @Override
    public void finish() {
        // When the screen was launched with the ONBOARDING extra set to true, every call to finish
        // records chat as skipped and restarts the onboarding flow before closing.
        if (getIntent().getBooleanExtra("ONBOARDING", false)) {
            Main.getOnboarding().markChatSkipped();
            Main.getOnboarding().startFlow(ChatOnBoardingProfileActivity.this);
        }
        super.finish();
    }

    /****
     * Leaves the chat feature tour
     */
    private void leaveMainFlow() {
        Main.getOnboarding().startFlow(this);
    }

    /****
     * Resets the chat state for the account when and if there is an error
     */
    private void resetChatState() {
        // The callback only clears the session's connected flag. uploadProfileImage calls this
        // from its finally block.
        ChatConnector.disconnect(new SendBird.DisconnectHandler() {
            @Override
            public void onDisconnected() {
                ChatSession.setConnected(false);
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

    /****
     * Creates an image uri for a new file in the public pictures folder
     * @param isLegacyMode true always returns a plain file uri instead of a file provider uri
     * @return updated image file path uri
     */
    private Uri createImageUri(boolean isLegacyMode) {
        try {

            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // createTempFile adds random digits between the "Chat_<millis>" prefix and ".jpg", so
            // two captures in the same millisecond still get different files.
            File image = File.createTempFile("Chat_" + System.currentTimeMillis(), ".jpg", f);

            Uri createdUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N & !isLegacyMode) {
                String _authority = getPackageName() + ".fileprovider";
                createdUri = FileProvider.getUriForFile(getApplicationContext(), _authority, image);
            } else {
                createdUri = Uri.fromFile(image);
            }

            return createdUri;
        } catch (Exception ex) {
            // Any failure, such as a missing pictures folder, gives null, and the capture is then
            // not started.
            ex.printStackTrace();
        }
        return null;
    }

    /****
     * Opens the android os default gallery picker activity
     */
    private void openGalleryPicker() {
        // The gallery path checks only storage write permission. If it is missing, both
        // permissions are requested and this method returns; the permission callback then calls it
        // again.
        int isPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(REQUEST_CHOOSE_IMAGE);
            return;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,
                "Select Image"), REQUEST_CHOOSE_IMAGE);
        // Keeps the chooser's time in front from counting as the app going to the background.
        // onActivityResult turns detection back on.
        SendBird.setAutoBackgroundDetection(false);
    }

    /****
     * Opens the android os default camera capture activity
     */
    private void openCameraCapture() {
        int isWritePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int isCameraCapturePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // If either permission is missing, both are requested, and the permission callback calls
        // this method again once they are granted.
        if (isWritePermission != PackageManager.PERMISSION_GRANTED
                || isCameraCapturePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(REQUEST_CAMERA_CAPTURE);
            return;
        }
        // Called with false, so on Android N and later this is a FileProvider uri.
        cameraImageUri = createImageUri(false);
        if (cameraImageUri == null) {
            showSnackbar("Unable to create photo file");
            return;
        }
        // The flag is set only once the output file exists, so onActivityResult can rely on
        // cameraImageUri.
        pendingCameraCapture = true;
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // Grant read and write access on the output uri to every camera app that can handle the intent
        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // A FileProvider uri gives other apps no access unless it is granted, so without this
            // the camera could not write the photo.
            grantUriPermission(packageName, cameraImageUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(cameraIntent, REQUEST_CAMERA_CAPTURE);
        SendBird.setAutoBackgroundDetection(false);
    }

    private void uploadProfileImage(final File imageFile, final ImageView image) {
        // Sends the current session nickname together with the file. On success the server's
        // profile URL is stored and the local file is shown in the given image view.
        SendBird.updateCurrentUserInfoWithProfileImage(ChatSession.getNickname(),
                imageFile, new SendBird.UserInfoUpdateHandler() {
                    @Override
                    public void onUpdated(SendBirdException exception) {
                        try {
                            if (exception != null) {
                                Toast.makeText(ChatOnBoardingProfileActivity.this, exception.getCode() + ":" + exception.getMessage(), Toast.LENGTH_SHORT).show();
                                showSnackbar("Update user info failed");
                                return;
                            }

                            ChatSession.setProfileImageUrl(SendBird.getCurrentUser().getProfileUrl());
                            ImageLoader.load(ChatOnBoardingProfileActivity.this, Uri.fromFile(imageFile).toString(), image);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // This runs in the finally block, so a connection made only for the
                            // profile setup is closed whether the upload failed, threw or succeeded.
                            if (ChatSession.isConnected()) {
                                resetChatState();
                            }
                        }

                    }
                });
    }

    /**
     * A fresh icon drawable is fetched and tinted on each call, then set as the field's left
     * compound drawable.
     */
    public void setIdIconTint(int color) {
        Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_login_id);
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        usernameEditText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    public void setPasswordIcon(int color) {
        Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_login_password);
        usernameEditText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers on every start and unregisters only in onDestroy.
        EventBusHelper.registerEventBus(this);
    }

    @Subscribe
    public void onWhoamiLoadEvent(WhoamiLoadEvent note) {
        // With the default @Subscribe mode the event arrives on the thread that posted it, so the
        // field update is posted to the main looper. Events are ignored once the screen is
        // finishing.
        if (isFinishing())
            return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String username = ChatSession.getPendingUsername();
                // Only a non-blank pending name replaces the field's current text.
                if (!CommonUtils.isBlank(username)) {
                    usernameEditText.setText(username);
                }
            }
        });
    }

    @Subscribe
    public void onWhoamiLoadFailEvent(WhoamiLoadFailEvent note) {
        if (isFinishing())
            return;
        // Only the first failure after onCreate triggers fetchCurrentUser. Later failures are
        // ignored until a new screen creation resets the static flag.
        if (firstLoad == false)
            return;
        ChatHelper.getInstance().fetchCurrentUser();
        firstLoad = false;
    }


}
