/*
 * Shows the important-number VCardEntry held in
 * PushNotificationStateStore.selectedImportantNumber, with the header's optional view used as a
 * share button. A share tap first needs storage permission. With it, the
 * ImportantNumberDetailFragment in R.id.importantno_detail shares the card. Without it, a request
 * goes out, and the answer comes back either through onRequestPermissionsResult or as an
 * IndexedIds event; both paths end in the same grant check. On tablets, a TabletHelper acquire in
 * onCreate is paired with a release in onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.c.a.courses.VCard.VCardEntry;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.ImportantNumberDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportantNoDetailScreen extends FragmentActivity implements View.OnClickListener {
    /**
     * Read from the shared store in onCreate, and still null when the screen finished early, which
     * onDestroy uses to skip the tablet release.
     */
    private VCardEntry detailItem;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_header_navigation_id
                || id == R.id.header_button_left_id) {
            finish();
        } else if (id == R.id.header_optional_view_id) {
            // Returning leaves the tap unanswered until the permission result arrives, where the
            // share is retried under the same request code.
            if (!Util.hasStoragePermission(this)) {
                // 203: storage permission request code
                IntentHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 203);
                return;
            }
            Fragment df = getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
            // If no fragment is found in the container, the share is skipped without any message.
            if (df != null) {
                ((ImportantNumberDetailFragment) df).shareVcard();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_importantno_detail);
        detailItem = PushNotificationStateStore.selectedImportantNumber;
        // The list screen sets this entry just before starting this one; with none there is
        // nothing to show, and returning skips both the header setup and the tablet acquire.
        if (detailItem == null) {
            finish();
            return;
        }
        // Keeps a single space as the title when no banner title extra is passed.
        String title = " ";
        Intent intent = getIntent();
        String headerTitle = intent.getStringExtra("com.dub.app.banner_title");
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(intent)) {
            TabletHelper.getInstance().acquire();
        }
        if (headerTitle != null) {
            title = headerTitle;
        }

        setupActionHeader(title, null, this);

        int actionbarOverFlowColor = Style.getActionbarOverflowColor(this);
        // Multiplies each colour channel by the overflow colour and adds nothing, so a white icon
        // pixel (255,255,255) comes out as exactly that colour while black stays black.
        LightingColorFilter lcf = new LightingColorFilter(actionbarOverFlowColor, 0);
        ImageView searchView = (ImageView) findViewById(R.id.header_optional_view_id);
        searchView.setContentDescription(getString(R.string.talkback_share_button_string));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_share);
        drawable.setColorFilter(lcf);
        searchView.setImageDrawable(drawable);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the acquire condition in onCreate, which is reached only with a non-null
        // detailItem, so each release matches one acquire.
        if (detailItem != null && TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
        super.onDestroy();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds data) {
        // Passes the event's index as the request code and its ids as the grant results; the
        // permissions array is empty, so code 201 reaches the fragment with no permission names on
        // this path.
        IntentHelper.unregisterActivity(this);
        onRequestPermissionsResult(data.index, new String[0], data.ids);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks only the first grant result; an empty array counts as a denial and shows the
        // toast, whatever the request code.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 203: storage permission for sharing; 201: handled by the detail fragment
            if (requestCode == 203) {
                Fragment df = getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
                if (df != null) {
                    ((ImportantNumberDetailFragment) df).shareVcard();
                }
            } else if (requestCode == 201) {
                Fragment df = getSupportFragmentManager().findFragmentById(R.id.importantno_detail);
                if (df != null) {
                    df.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }
}
