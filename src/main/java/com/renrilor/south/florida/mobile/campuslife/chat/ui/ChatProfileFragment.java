/*
 * Runs the chat profile screen, where the user sets a nickname and an optional profile image and
 * then connects to chat through the SendBird SDK and the app's ChatSession store. onViewCreated
 * binds the views and calls populateViews unless chat is blocked. The start button either creates
 * a user and then connects, or connects straight away with the stored ids. A successful connect
 * copies server values into ChatSession, pushes the nickname, uploads any image picked earlier,
 * rebuilds the views and posts ChatProfileCreatedEvent. The gallery and camera paths first check
 * permissions and retry once permission is granted. SendBird's auto background detection is
 * switched off while another activity or a permission prompt is in front, and is switched back on
 * when the result arrives.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatConnectionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.StringCallback;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatConnector;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSession;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatSessionManager;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ChatThemeColors;
import com.renrilor.south.florida.mobile.campuslife.chat.support.FilePathResolver;
import com.renrilor.south.florida.mobile.campuslife.chat.support.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatProfileCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.WhoamiLoadFailEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.ui.AppCompatActivity;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds per-view widget references, the picked image file and the camera capture state; only the
 * progress bar and the whoami-fail flag are static and shared between instances.
 */
public class ChatProfileFragment extends Fragment {
    private static final String TAG = "ChatProfileFragment";
    /**
     * Static, so every instance shares the bar most recently bound in onViewCreated; showProgress
     * has no null check and depends on that binding.
     */
    private static ContentLoadingProgressBar progressBar;
    /**
     * Reset to true in each onViewCreated and cleared after the first whoami failure is handled,
     * so fetchCurrentUser runs at most once per view creation.
     */
    private static boolean shouldHandleWhoamiFail = true;
    private RelativeLayout loginLayout;
    private ImageView profileImage;
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameEdit;

    private InputMethodManager inputMethodManager;

    private Button startButton;
    /**
     * An image chosen before the user is connected; authenticateAndSync uploads it after a
     * successful connect. It is reset to null in onViewCreated.
     */
    private File imageFile;

    /**
     * Tint for the username icon when the field loses focus; it is read in onViewCreated before
     * any focus change can occur.
     */
    private int inactiveColor;

    /**
     * Set just before the camera is launched; onActivityResult ignores a capture result (2202)
     * while this is false, and clears it after handling an OK result.
     */
    private boolean captureInProgress = false;

    /**
     * Output location handed to the camera app; onActivityResult resolves it back to a file path,
     * so it must outlive the camera activity.
     */
    private Uri captureUri = null;

    public static ChatProfileFragment newInstance() {
        return new ChatProfileFragment();
    }

    /**
     * Sends the current nickname together with the file. On success, ChatSession stores the
     * profile URL returned by the server, but the view shows the local file. On failure a toast
     * shows the error code and message, and a snackbar is also shown.
     */
    private void uploadAndShowImage(final File file, final ImageView imageView) {
        //upload file
        SendBird.updateCurrentUserInfoWithProfileImage(ChatSession.getNickname(), file,
                new SendBird.UserInfoUpdateHandler() {
                    @Override
                    public void onUpdated(SendBirdException error) {
                        if (error != null) {
                            Toast.makeText(getHostActivity(), error.getCode() + ":" + error.getMessage(), Toast.LENGTH_SHORT).show();
                            showSnackbar("Update user info failed");
                        } else {
                            // Failures from the current-user lookup or the image load are only
                            // printed, so the stored URL may be set while the preview stays
                            // unchanged.
                            try {
                                ChatSession.setProfileImageUrl(SendBird.getCurrentUser().getProfileUrl());

                                ImageLoader.load(getHostActivity(), Uri.fromFile(file).toString(), imageView);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                });
    }

    /**
     * Passes a null profile URL so that only the nickname changes; ChatSession is updated only
     * after the server accepts it, so a failure keeps the old local nickname.
     */
    private void updateNickname(final String nickname) {
        SendBird.updateCurrentUserInfo(nickname, (String) null, new SendBird.UserInfoUpdateHandler() {
                    @Override
                    public void onUpdated(SendBirdException error) {
                        if (error != null) {
                            Toast.makeText(getHostActivity(), error.getCode() + ":" + error.getMessage(), Toast.LENGTH_SHORT).show();
                            showSnackbar("Update user nickname failed");
                        } else {
                            ChatSession.setNickname(nickname);
                        }
                    }
                }
        );
    }

    /**
     * Shows progress and disables the start button before the asynchronous create, which blocks
     * double taps. A non-blank result goes on to connect using the user id and nickname read back
     * from ChatSession. A blank result hides the progress, shows a failure toast and enables the
     * button again.
     */
    private void connectWithUsername(String userId, final String username) {
        showProgress(true);
        startButton.setEnabled(false);

        ChatConnectionManager.createUser(username, new StringCallback() {
            @Override
            public void onResult(String result, Exception exception) {
                if (!CommonUtils.isBlank(result)) {
                    authenticateAndSync(ChatSession.getUserId(), ChatSession.getNickname());
                } else {
                    showProgress(false);
                    Toast.makeText(getHostActivity(), getString(R.string.chat_get_user_failed_msg), Toast.LENGTH_SHORT).show();
                    startButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Uses the static bar, so it must not be called before onViewCreated has bound it.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /**
     * Returns null if the temp file or URI cannot be created, and the caller then skips the
     * capture. On API 24 and above, without fileUri, it returns a FileProvider content URI. Its
     * authority, "<package>.fileprovider", must match the provider declared for this package.
     * createTempFile adds a random part between the prefix and the suffix, giving names like
     * Chat_<millis><random>.jpg.
     */
    private Uri createImageUri(boolean fileUri) {
        Uri resultUri = null;

        File image = null;
        try {
            // The temp file goes in the shared public Pictures directory, which is why both
            // capture paths check WRITE_EXTERNAL_STORAGE first.
            final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final String imageFileName = "Chat_" + System.currentTimeMillis();

            image = File.createTempFile(imageFileName, ".jpg", storageDir);

            // Passing true forces a plain file Uri even on API 24+; captureImageWithCamera passes
            // false and so receives a content Uri on newer devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !fileUri) {
                final String authority = getHostActivity().getPackageName() + ".fileprovider";
                resultUri = FileProvider.getUriForFile(getHostActivity(), authority, image);
            } else {
                resultUri = Uri.fromFile(image);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return resultUri;
    }

    /**
     * The enabled flags are written in sequence and the last write wins, so the disabled-profile
     * property and the chat-allowed check at the end decide the final state of the field, photo
     * text and button. It runs again after each connect, so each step has to be repeatable.
     */
    private void populateViews() {
        // Also ends the spinner shown by connect flows, since authenticateAndSync calls this after
        // success.
        progressBar.hide();
        final TextView choosePhotoText = (TextView) getView().findViewById(R.id.choose_photo_textview);
        choosePhotoText.setTextColor(ChatThemeColors.getLoginSelectPhotoButtonText(getHostActivity()));

        final String url = ChatSession.getProfileImageUrl();
        // A stored profile URL hides the choose-photo prompt and shows the remote image instead.
        if (!CommonUtils.isBlank(url)) {
            ImageLoader.load(getHostActivity(), url, profileImage);
            choosePhotoText.setVisibility(View.GONE);
        }

        // When a user id exists, the field shows the stored nickname, otherwise the suggested name.
        String username = ChatSession.getNickname();

        if (!CommonUtils.isBlank(ChatSession.getUserId())) {
            usernameEdit.setText(CommonUtils.isBlank(username) ? "" : username);
            usernameEdit.setEnabled(false);
        } else {
            final String sessionUsername = ChatSession.getPendingUsername();
            // A blank pending name, or the literal text "null" in any letter case, leaves the
            // field empty instead of showing that text.
            usernameEdit.setText(CommonUtils.isBlank(sessionUsername) || (sessionUsername.equalsIgnoreCase("null")) ? "" : sessionUsername);
        }


        // The button is looked up here rather than in onViewCreated, so it stays null while chat
        // is blocked and populateViews has not run.
        startButton = (Button) getView().findViewById(R.id.btnStart);
        ThemeTint.tintButtonBackground(startButton, ChatThemeColors.getLoginStartChattingButtonBackground(getHostActivity()));
        startButton.setTextColor(ChatThemeColors.getLoginStartChattingButtonText(getHostActivity()));
        startButton.setText(R.string.chat_start_connect);
        usernameEdit.setEnabled(true);
        choosePhotoText.setEnabled(true);

        choosePhotoText.setOnClickListener(clickListener);
        startButton.setEnabled(true);
        startButton.setOnClickListener(clickListener);

        // Only the exact value "true" applies the lock. It shows the unable text, swaps the
        // field's icon for the accent-tinted password icon, disables the field and hides the photo
        // prompt.
        String prop = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.chat_disabled_profile");
        if ((!CommonUtils.isBlank(prop)) && (prop.equals("true"))) {
            ((TextView) getView().findViewById(R.id.unabletext)).setVisibility(View.VISIBLE);
            setPasswordIconTint(ThemeTint.accentColor(getHostActivity()));
            usernameEdit.setEnabled(false);
            choosePhotoText.setVisibility(View.GONE);
        }

        // Removing the listener as well as disabling the button means taps cannot start a connect
        // even if something enables the button again.
        if (!ChatSession.isChatAllowed()) {
            startButton.setEnabled(false);
            startButton.setOnClickListener(null);
            choosePhotoText.setEnabled(false);
            usernameEdit.setEnabled(false);
        }

    }

    /**
     * Anchored to loginLayout, so it is only valid while the view exists.
     */
    private void showSnackbar(String text) {
        Snackbar.make(loginLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Both callers pass the stored nickname as username, and it is sent on via updateNickname after
     * a successful connect.
     */
    private void authenticateAndSync(String userId, final String username) {
        // Progress is hidden in both outcomes. On error, the button is enabled again and the
        // session is marked disconnected. On success, non-blank server values overwrite
        // ChatSession before the local nickname is pushed. Example: the server returns "amy" and
        // the stored nickname was "Amy2"; ChatSession briefly holds "amy", then
        // updateNickname("Amy2") restores "Amy2" once the server accepts it.
        ChatConnector.enterChannel(userId,
                new SendBird.ConnectHandler() {
                    @Override
                    public void onConnected(User response, SendBirdException error) {
                        showProgress(false);

                        if (error != null) {
                            Toast.makeText(getHostActivity(), error.getCode() + ": " + error.getMessage(), Toast.LENGTH_SHORT).show();

                            startButton.setEnabled(true);
                            ChatSession.setConnected(false);
                        } else {
                            if (!CommonUtils.isBlank(response.getNickname())) {
                                ChatSession.setNickname(response.getNickname());
                            }

                            if (!CommonUtils.isBlank(response.getProfileUrl())) {
                                ChatSession.setProfileImageUrl(response.getProfileUrl());
                            }

                            ChatSession.setConnected(true); // Profile complete

                            updateNickname(username);
                            ChatSessionManager.refreshSession();

                            // Upload a profile image the user picked before logging in
                            if (imageFile != null) {
                                uploadAndShowImage(imageFile, profileImage);
                            }
                            // Rebuilds the view state from the now-connected session and binds the
                            // listeners again before other screens are notified.
                            populateViews();
                            EventBus.getDefault().post(new ChatProfileCreatedEvent());
                        }
                    }
                }
        );
    }

    /**
     * The login-id icon uses the accent colour while the field has focus and inactiveColor
     * otherwise.
     */
    private void setupFocusListener() {
        usernameEdit.setOnFocusChangeListener((view, hasFocus) -> {
            final int tint = hasFocus ? ThemeTint.accentColor(getHostActivity()) : inactiveColor;
            setUsernameIconTint(tint);
        });
    }

    /**
     * Both request codes ask for storage and camera together. When a rationale is due, the request
     * waits until the user taps OK on the snackbar; if the snackbar simply times out, no request
     * is made. Background detection is turned off right before each request, and
     * onRequestPermissionsResult turns it back on.
     */
    private void requestStoragePermissions(final int requestCode) {
        //show explanation to the user
        if (ActivityCompat.shouldShowRequestPermissionRationale(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Snackbar snackbar = Snackbar
                    .make(loginLayout, getString(R.string.chat_permission_description), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            //request the permission.
                            SendBird.setAutoBackgroundDetection(false);

                            // The grant results come back with the same requestCode, either here
                            // in onRequestPermissionsResult or through the IndexedIds event that
                            // onPermissionResultEvent forwards.
                            IntentHelper.requestPermissions(getHostActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA}, requestCode);
                        }
                    });
            snackbar.show();
        } else {
            //request the permission.
            SendBird.setAutoBackgroundDetection(false);

            IntentHelper.requestPermissions(getHostActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Shared by the photo prompt and the start button and dispatched on view id. Without a stored
     * user id, the start button validates the input and creates a user. With a user id, it
     * connects straight away with the stored id and nickname.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.choose_photo_textview:
                    showSetProfileOptionsDialog();
                    break;
                case R.id.btnStart:
                    if (CommonUtils.isBlank(ChatSession.getUserId())) {
                        submitUsername();
                    } else {
                        showProgress(true);
                        authenticateAndSync(ChatSession.getUserId(), ChatSession.getNickname());
                    }

                    break;
            }
        }
    };

    /**
     * The raw text is passed without trimming, and isBlank alone decides whether it counts as
     * empty. The nickname is stored before the create call because authenticateAndSync later reads
     * it back from ChatSession.
     */
    private void submitUsername() {
        String username = usernameEdit.getText().toString();

        if (CommonUtils.isBlank(username)) {
            Toast.makeText(getHostActivity(),
                    getString(R.string.chat_username_required_msg), Toast.LENGTH_SHORT).show();
        } else {
            ChatSession.setNickname(username);
            // The app-level user id is passed as the userId argument of connectWithUsername.
            connectWithUsername(ChatSession.getAppUserId(), username);
        }
    }

    /**
     * Only storage permission is checked here. When it is missing, the request uses code 2203, and
     * a grant for that code calls this method again. Once granted, an image picker opens in a
     * chooser and returns with code 2201.
     */
    private void pickImageFromGallery() {
        if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions(2203);
            return;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 2201);

        // Turned off after the picker starts; onActivityResult turns it on again.
        SendBird.setAutoBackgroundDetection(false);
    }

    /**
     * Needs both storage and camera permissions, requested under code 2204. The capture result
     * returns with code 2202.
     */
    private void captureImageWithCamera() {
        if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions(2204);
            return;
        }

        // Set before the Uri is created and rolled back when creation fails, so the camera is
        // never launched without a target.
        captureInProgress = true;
        captureUri = createImageUri(false);
        if (captureUri == null) {
            captureInProgress = false;
            return;
        }

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        // Grants read and write on the capture Uri to every activity that can handle the intent,
        // so whichever camera app the user picks can write into a FileProvider content Uri.
        List<ResolveInfo> resInfoList =
                getHostActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getHostActivity().grantUriPermission(packageName, captureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(intent, 2202);
        SendBird.setAutoBackgroundDetection(false);

    }

    /**
     * In the sidebar layout the fragment's activity is nested, so its parent is used for toasts,
     * dialogs, permission checks and services.
     */
    private Activity getHostActivity() {
        return CommonUtil.isSidebarLayout(getActivity()) ? getActivity().getParent() : getActivity();
    }

    /**
     * Tints the login-id icon with SRC_IN and places it at the start of the username field;
     * nothing happens if the drawable cannot be loaded.
     */
    public void setUsernameIconTint(final int color) {
        Drawable drawable = ContextCompat.getDrawable(getHostActivity().getApplicationContext(), R.drawable.icon_login_id);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Puts the password icon in the same leading slot of the username field, replacing the id
     * icon; it is called only when the disabled-profile property is "true".
     */
    public void setPasswordIconTint(final int color) {
        Drawable drawable = ContextCompat.getDrawable(getHostActivity().getApplicationContext(), R.drawable.icon_login_password);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Load the profile image
        if (requestCode == 2201 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri selectedImage = data.getData();

            // The resolver returns a table keyed by name, and only its "path" entry is used; a
            // null table or a null path drops the selection silently.
            final Hashtable<String, Object> fileInfo =
                    FilePathResolver.getFileInfo(getHostActivity(), selectedImage);

            if (fileInfo != null) {
                final String path = (String) fileInfo.get("path");

                if (path != null) {
                    // The file is uploaded now if connected, otherwise it is kept for
                    // authenticateAndSync; either way the local preview is shown at once.
                    imageFile = new File(path);
                    if (ChatSession.isConnected()) {
                        uploadAndShowImage(imageFile, profileImage);
                    }
                    ImageLoader.load(getHostActivity(), Uri.fromFile(imageFile).toString(), profileImage);
                }
            }
        } else if (requestCode == 2202 && resultCode == Activity.RESULT_OK) {
            if (!captureInProgress) {
                return;
            }

            // Resolves the capture Uri, which is either a content Uri or a file Uri, into a
            // file-system path.
            final String path = FilePathResolver.getPath(getHostActivity().getApplicationContext(), captureUri);

            if (!CommonUtils.isBlank(path)) {
                imageFile = new File(path);

                // Uploads right away only when the chat is connected. Otherwise the file
                // waits for the upload after a successful connect.
                if (ChatSession.isConnected()) {
                    uploadAndShowImage(imageFile, profileImage);
                }

                ImageLoader.load(getHostActivity(), Uri.fromFile(imageFile).toString(), profileImage);
            }

            // Cleared only for an OK capture result; a cancelled capture never reaches this
            // branch, and the next capture sets the flag again.
            captureInProgress = false;
        } else if (requestCode == 2205) {
            populateViews();
        }

        SendBird.setAutoBackgroundDetection(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.chat_profile_module, container, false);
    }

    @Override
    public void onDestroy() {
        // Removes the EventBus registration made in onStart.
        EventBusHelper.unregisterEventBus(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Leaves the connection handler and removes the channel handler by their ids; onResume
        // reopens the same connection handler id.
        ChatConnector.leaveChannel("CONNECTION_HANDLER_GROUP_CHAT");
        SendBird.removeChannelHandler("CHANNEL_HANDLER_GROUP_CHANNEL_CHAT");

        super.onPause();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where permission handling and view
     * updates may run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(final IndexedIds eventArgs) {
        IntentHelper.unregisterActivity(getHostActivity());

        // The event's index becomes the request code and its ids become the grant results; the
        // permission names are not needed, so an empty array is passed.
        onRequestPermissionsResult(eventArgs.index, new String[]{}, eventArgs.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Balances the setAutoBackgroundDetection(false) made when the permissions were requested.
        SendBird.setAutoBackgroundDetection(true);

        switch (requestCode) {
            // picture from gallery
            case 2203: {
                // Only the first grant result is checked, which is WRITE_EXTERNAL_STORAGE for both
                // codes; the camera code also needs CAMERA, since the retried method checks its own
                // permissions again and would ask once more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                }
            }
            break;

            //camera
            case 2204: {
                // grantResults[0] covers only storage, so camera permission is checked again
                // directly before retrying the capture.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    captureImageWithCamera();
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The static bar is null until the first onViewCreated, hence the guard.
        if (progressBar != null) {
            progressBar.hide();
        }

        // The callback marks ChatSession connected whatever success flag it receives.
        ChatConnector.openChannel("CONNECTION_HANDLER_GROUP_CHAT", new ChatConnector.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                ChatSession.setConnected(true);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on every start so the whoami and permission events reach this fragment.
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as captureUri across configuration changes;
        // imageFile is still reset whenever the view is rebuilt.
        setRetainInstance(true);
        imageFile = null;
        loginLayout = (RelativeLayout) view.findViewById(R.id.layout_login);
        profileImage = (ImageView) view.findViewById(R.id.image_view_profile);


        usernameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_username);
        usernameEdit = (TextInputEditText) view.findViewById(R.id.edittext_username);
        // Cleared first; populateViews fills it from the session afterwards.
        usernameEdit.setText("");
        setupFocusListener();
        inactiveColor = ContextCompat.getColor(getHostActivity(), R.color.login_inactive_color);

        usernameEdit.setSelectAllOnFocus(true);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress_bar_login);

        // Rearms the one-time whoami failure retry for this view.
        shouldHandleWhoamiFail = true;
        // Settings and theme colours are loaded before populateViews, which reads ChatThemeColors
        // for the button and text colours.
        ChatHelper.getInstance().applySettings(getHostActivity());
        ChatThemeColors.loadChatProperties(getHostActivity());
        TextView blockText = ((TextView) view.findViewById(R.id.blocktext));
        blockText.setVisibility(View.GONE);
        // When blocked, the whole container is hidden and populateViews is skipped, so the button
        // and listeners are never bound.
        if (ChatSession.isChatBlocked()) {
            view.findViewById(R.id.chat_container_id).setVisibility(View.GONE);

            blockText.setVisibility(View.VISIBLE);
        } else {
            populateViews();
        }

    }

    @Subscribe
    public void onWhoamiLoadEvent(WhoamiLoadEvent eventArgs) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String nickname = ChatSession.getPendingUsername();
                if (!CommonUtils.isBlank(nickname)) {
                    usernameEdit.setText(nickname);
                }

            }
        });
    }

    @Subscribe
    public void onWhoamiLoadFailEvent(WhoamiLoadFailEvent eventArgs) {
        if (!shouldHandleWhoamiFail) {
            return;
        }

        ChatHelper.getInstance().fetchCurrentUser();
        shouldHandleWhoamiFail = false;
    }


    /**
     * Item index 0 opens the gallery flow and index 1 opens the camera flow; any other index does
     * nothing.
     */
    public void showSetProfileOptionsDialog() {
        String[] items = new String[]{
                "Upload a photo",
                "Take a photo"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle("Set profile image")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickImageFromGallery();
                        } else if (which == 1) {
                            captureImageWithCamera();
                        }
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void startActivity(Intent intent) {
        // Intents accepted by AppCompatActivity.isInternalIntent are routed through the sidebar activity instead
        // of being started from this fragment.
        if (AppCompatActivity.isInternalIntent(intent)) {
            // The intent is handed to the static sidebar activity held by
            // PushNotificationStateStore.
            PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
