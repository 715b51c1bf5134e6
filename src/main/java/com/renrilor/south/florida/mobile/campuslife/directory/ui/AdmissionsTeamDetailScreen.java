/*
 * Shows one admissions team member read from the shared PushNotificationStateStore entry, and
 * closes at once when there is none. onCreate sets up the header, starts the picture load, and
 * fills the name, title and HTML description through bindText. It also wires the tablet modal
 * frame. On tablets opened as a detail screen it acquires TabletHelper in onCreate and releases it
 * in onDestroy under the same check.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Shows one admissions team member: picture, name, title and description. The admissions screens
 * hand the tapped entry over in PushNotificationStateStore.currentFeedEntry and pass their banner
 * title as "com.dub.app.banner_button_label".
 */
public class AdmissionsTeamDetailScreen extends AbstractScreen implements OnClickListener {

    /**
     * Read once in onCreate; later changes to the store do not reach this screen.
     */
    private Feed.FeedEntry member;

    private void loadPicture() {
        final ImageView imageView = (ImageView) findViewById(R.id.admissions_team_detail_image_id);

        // The same order as the team lists: the "image" value first, then an enclosure whose type
        // is blank or an image type.
        String url = member.getString("image");
        // Example: with no "image" value, an enclosure of type "image/jpeg" is used and one of
        // type "audio/mpeg" is not.
        if (CommonUtils.isBlank(url) && !CommonUtils.isBlank(member.getEnclosureUrl())
                && (CommonUtils.isBlank(member.getEnclosureType()) || member.getEnclosureType().indexOf("image") >= 0)) {
            url = member.getEnclosureUrl();
        }

        // Without a picture the image view is hidden rather than left empty.
        if (CommonUtils.isBlank(url)) {
            imageView.setVisibility(View.GONE);
        } else {
            new ScaledImageLoadTask(this, url, imageView, false, true).execute();
        }
    }

    private void bindText(int viewId, CharSequence text) {
        final TextView textView = (TextView) findViewById(viewId);
        // Null and blank text both hide the view; a shown view keeps the visibility the layout
        // gives it.
        if (CommonUtils.isBlank(text == null ? null : text.toString())) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            // Taps on the tablet modal frame close the screen.
            case R.id.tablet_modal_frame:
                super.finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_admissions_team_detail);

        member = PushNotificationStateStore.currentFeedEntry;
        if (member == null) {
            finish();
            return;
        }

        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
            // A tablet detail screen always labels its button Close, ignoring the passed label.
            buttonLabel = getString(R.string.close);
        } else if (CommonUtils.isBlank(buttonLabel)) {
            buttonLabel = getString(R.string.admissions);
        }
        setupActionHeader(getString(R.string.detail), buttonLabel, this);

        loadPicture();
        bindText(R.id.admissions_team_detail_name_id, member.getString("name"));
        bindText(R.id.admissions_team_detail_title_id, member.getTitle());

        final String description = member.getDescription();
        // Html.fromHtml turns the description markup into styled text, and the movement method set
        // next makes its links tappable.
        bindText(R.id.admissions_team_detail_description_id, description == null ? null : Html.fromHtml(description));
        ((TextView) findViewById(R.id.admissions_team_detail_description_id)).setMovementMethod(LinkMovementMethod.getInstance());

        final View tabletFrame = findViewById(R.id.tablet_modal_frame);
        final View tabletContent = findViewById(R.id.tablet_modal_content);
        if (tabletFrame != null && tabletContent != null) {
            tabletFrame.setOnClickListener(this);
            // Giving the content a listener makes it consume its own taps, whose id matches no
            // case, so taps inside the modal do not reach the frame and close it.
            tabletContent.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same test as the acquire in onCreate.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }
}
