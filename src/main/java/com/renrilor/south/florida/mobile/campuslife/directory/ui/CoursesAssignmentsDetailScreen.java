/*
 * Shows the first assignment held in PushNotificationStateStore on a detail screen: its title, due
 * date, an HTML description rendered in a WebView, and an optional footer that opens its link.
 * onCreate styles the header calendar button and then calls bindDetails, which fills the views and
 * may hide that button when there is no due date. Tapping the calendar button checks or requests
 * calendar write permission, asks for confirmation, then AddToCalendarTask writes an event in the
 * background. Links tapped inside the description start a MimeTypeTask, which onStop cancels.
 * TabletHelper acquire in onCreate and release in onDestroy run under the same condition so they
 * stay paired.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.DateParser;
import com.c.a.courses.Assignments;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MimeTypeTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLDecoder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoursesAssignmentsDetailScreen extends AbstractScreen implements View.OnClickListener{

	/**
	 * Replaced with an empty array in onCreate when the store holds null, so it is never null
	 * afterwards; only index 0 is ever displayed or used.
	 */
	private Assignments.Assignment[] assignments;
    private ImageView calendarButton;
    /**
     * Starts true and is cleared in onCreate from module config; bindDetails uses it to decide
     * whether the link footer stays visible.
     */
    private boolean showCalendarButton = true;

	public static int lastIndex = 0;

    /**
     * Holds only the most recent link lookup, because each tapped link replaces it; onStop cancels
     * that one.
     */
    private MimeTypeTask mimeTypeTask;
    private class LinkWebViewClient extends WebViewClient {

        /**
         * Returning true tells the WebView not to navigate by itself, so every link in the
         * description goes through the asynchronous MimeTypeTask instead.
         */
        private boolean openUri(Uri uri) {
            mimeTypeTask = new MimeTypeTask(CoursesAssignmentsDetailScreen.this, uri);
            mimeTypeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        /**
         * Both overloads route to openUri, so link handling is the same on platforms that call
         * either variant.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openUri(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openUri(Uri.parse(url));
        }
    }

    /**
     * Folder and attachments keys come from string resources and are replaced with readable
     * labels. If the attachments key is missing, the heading is inserted before the first
     * embedded-file anchor instead, so the heading appears at most once in that case. Any
     * exception returns the unmodified description.
     */
    private String formatDescription(String description) {
        try {
            String folderKey = getString(R.string.folder_key_string);
            String attachmentsKey = getString(R.string.attachments_key_string);
            String formatted = description;

            // adjust to show Folder data
            if (formatted.indexOf(folderKey) > -1) {
                formatted = formatted.replace(folderKey, getString(R.string.folder_string));
            }

            // adjust to show Attachments data
            if (formatted.indexOf(attachmentsKey) > -1) {
                // The attachments key is replaced everywhere it occurs, and each occurrence gets
                // the bold attachments heading followed by the attachments label.
                formatted = formatted.replace(attachmentsKey, "<br/><b>" + getString(R.string.blackboard_attachments_msg) + "</b><br/><br/>" + getString(R.string.attachments_string) + "<br/>");
            } else {
                final String refAttachmentsKey = "<a href=\"@X@EmbeddedFile";
                final String embeddedAttachmentsKey = "<br/><b>" + getString(R.string.blackboard_attachments_msg) + "</b><br/><br/>" + getString(R.string.attachments_string) + "<br/>" + refAttachmentsKey;

                if (formatted.indexOf(refAttachmentsKey) > -1) {
                    // replaceFirst rewrites only the first anchor, so the heading sits above the
                    // first embedded file and not above every one.
                    formatted = formatted.replaceFirst(refAttachmentsKey, embeddedAttachmentsKey);
                }
            }

            return formatted;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return description;
    }

    /**
     * Shows a non-cancelable progress dialog while the event is written off the main thread, then
     * reports success or failure in a dialog with only an OK button.
     */
    private class AddToCalendarTask extends ProgressTask<Assignments.Assignment, Void, Boolean> {

        private Dialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(CoursesAssignmentsDetailScreen.this, getString(R.string.please_wait), getString(R.string.msg_add_to_calendar));
            // Not cancelable, so onPostExecute can always dismiss this same dialog.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Assignments.Assignment... params) {
            // Overwritten for each assignment that has a usable due date, so with several params
            // it reflects the last one written. An assignment whose due date parses to zero or
            // less is skipped, and with no such assignment the result stays false. The caller
            // passes only one assignment.
            boolean result = false;
            CalendarEventWriter writer;

            try {
                for(Assignments.Assignment assignment : params) {
                    writer = new CalendarEventWriter();
                    writer.setReservedCount(1);
                    writer.setTitle(getString(R.string.assignment_due_msg));
                    final String des = assignment.getTitle();
                    writer.setDescription(!CommonUtils.isEmpty(des) ? des : "");

                    // Example: a due date of 1,000,000 ms gives a start of 1,000,000 and an end of
                    // 1,000,000 + 3,600,000 = 4,600,000.
                    long dueDateMillis = DateParser.toMillis(assignment.getString("DueDate"));
                    if (dueDateMillis > 0) {
                        writer.setStartTime(dueDateMillis);
                        // the event lasts one hour
                        writer.setEndTime(dueDateMillis + DateUtils.HOUR_IN_MILLIS);
                        writer.setReservedFlag(1440);

                        // Success means insert returned a non-null value; any exception thrown
                        // here leaves result false.
                        result = (writer.insert(CoursesAssignmentsDetailScreen.this) != null);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            // One message is chosen for both outcomes, and the null negative label leaves a single
            // OK button.
            String message = getString(result ? R.string.assignment_confirmation_msg : R.string.msg_error_add_to_calendar);
            DialogFactory.createTwoButtonDialog(CoursesAssignmentsDetailScreen.this, message, getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                            }
                        }
                    }
            ).show();
        }
    }

    /**
     * Confirmation step before writing to the calendar; it is reached directly when permission is
     * already held, or from onRequestPermissionsResult once the permission has been granted.
     */
    private void showAddToCalendarDialog(){
        DialogFactory.createTwoButtonDialog(this,
                getString(R.string.ask_for_add_assignment_to_calendar),
                getString(R.string.save_to_cal),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive case has no break, so after starting the task it falls
                            // through and dismisses the dialog like cancel does.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Guards against the empty array that onCreate substitutes when
                                // nothing was stored.
                                if (assignments.length > 0) {
                                    new AddToCalendarTask().executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, assignments[0]);
                                }
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                return;
                        }
                    }
                }).show();
    }

	/**
	 * Relies on calendarButton being assigned in onCreate before this call, because the due-date
	 * branch sets its visibility.
	 */
	private void bindDetails() {
		if (assignments.length > 0) {
			String title = assignments[0].getTitle();

            if (title == null){
                title = "";
            }

            ((TextView)findViewById(R.id.news_detail_title_id)).setText(title);

            String dateStr = assignments[0].getString("DueDate");
            long dueDateTimeMillis = assignments[0].getLong("DueDateLong");

            // The due date counts as missing only when the numeric value is not positive and the
            // string is null or the literal text "null". In that case the date line is blanked and
            // the calendar button hidden.
            if (dueDateTimeMillis <= 0 && (dateStr == null || dateStr.equals("null"))) {
                ((TextView)findViewById(R.id.news_detail_date_id)).setText("");
                calendarButton.setVisibility(View.GONE);
            } else {
                // Falls back to parsing the string only when the numeric field is exactly zero; a
                // parse result of zero then shows "Due: " with no date.
                if (dueDateTimeMillis == 0) {
                    dueDateTimeMillis = DateParser.toMillis(dateStr);
                }

                String dueDateDisplayStr = dueDateTimeMillis == 0 ? ""
                        : CommonUtil.formatGmtDate("MMM dd, yyyy hh:mm a z", dueDateTimeMillis);

                ((TextView) findViewById(R.id.news_detail_date_id)).setText(getString(R.string.due_string) + ": " + dueDateDisplayStr);
                calendarButton.setVisibility(View.VISIBLE);

            }

            String detailStr = assignments[0].getDescription();
            if (!CommonUtils.isEmpty(detailStr)) {
                findViewById(R.id.news_detail_description_id).setVisibility(View.VISIBLE);

                try {
                    // If decoding fails the raw text is kept and formatting still runs on it.
                    detailStr = URLDecoder.decode(detailStr);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                try {
                    detailStr = formatDescription(detailStr);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }


				// Wraps the whole description in a grey font tag before it is handed to the
				// WebView.
				detailStr = "<font color=\"#939393\">" + detailStr + "</font>";

				WebView contentWebview = (WebView)findViewById(R.id.news_detail_description_id);
                // Clears any earlier content from the WebView before new HTML is loaded.
                contentWebview.removeAllViews();
                contentWebview.clearView();
				contentWebview.getSettings().setJavaScriptEnabled(true);
                contentWebview.setWebViewClient(new LinkWebViewClient());
				// With a null base URL, relative links in the description have nothing to resolve
				// against, and clicks still go to LinkWebViewClient.
				contentWebview.loadDataWithBaseURL(null, detailStr, "text/html",
						"UTF-8", null);
			} else {
				findViewById(R.id.news_detail_description_id).setVisibility(View.INVISIBLE);
			}

			String link = assignments[0].getUrl();

            LinearLayout footerLayout = (LinearLayout)findViewById(R.id.news_detail_footer_id);
            footerLayout.setVisibility(View.VISIBLE);

            // The footer stays visible only when the config flag is set and the assignment has a
            // URL; otherwise the whole footer is hidden.
            if (showCalendarButton && !CommonUtils.isEmpty(link)) {
                findViewById(R.id.news_link_container_id).setOnClickListener(this);
            } else {
                footerLayout.setVisibility(View.GONE);
            }
		}
	}

	@Override
	public void onClick(View view) {
		// The tablet modal frame, the left header button and the navigation button all close the
		// screen.
		switch(view.getId()) {
		case R.id.tablet_modal_frame:
		case R.id.header_button_left_id:
        case R.id.action_header_navigation_id:
			finish();
			break;
        case R.id.header_optional_view_id:
            if (Util.hasCalendarPermission(this)) {
                showAddToCalendarDialog();
            } else {
                // The request code 0xCD must match the case in onRequestPermissionsResult, or a
                // grant would never open the confirmation dialog.
                IntentHelper.requestPermission(this,
                        Manifest.permission.WRITE_CALENDAR,
                        0xCD);
            }
            break;
		case R.id.news_link_container_id:
			// Reachable only when bindDetails registered this listener, which happens only for a
			// non-empty array with a URL.
			String link = assignments[0].getUrl();

			if (!CommonUtils.isEmpty(link)) {
				try {
					Intent webIntent = new Intent(Intent.ACTION_VIEW);
					webIntent.setData(Uri.parse(link));
					startActivity(webIntent);
					// Logged only after startActivity returns, so a missing handler shows the
					// toast and records no event.
					Analytics.getInstance().logEvent(Analytics.linkEvent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_news_detail);

        // Unless this setting parses as true, showCalendarButton is cleared, and bindDetails then
        // hides the link footer.
        String props = ModuleConfig.calendarSettings.getResource().getString("assignmentsbuttonvisible");
        if(!parseBooleanOrDefault(props, false)) {
            showCalendarButton = false;
        }

        assignments = PushNotificationStateStore.assignmentsToShow;
        if(assignments == null){
            assignments = new Assignments.Assignment[] {};
        }

        // Acquired only for a tablet detail intent; onDestroy releases under the identical check.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
        }

        setupActionHeader("", "", this);

        // Add the calendar button to the header bar and set its color according to the theme color
        // and set the click listener.
        int color = Style.getActionbarOverflowColor(this);
        // A zero add color with the theme color as multiplier tints the icon's channels toward the
        // action bar overflow color.
        LightingColorFilter colorFilter = new LightingColorFilter(color, 0x000000);
        calendarButton = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable calendarDrawable = getResources().getDrawable(R.drawable.ic_action_add_to_calendar);
        calendarDrawable.setColorFilter(colorFilter);
        calendarButton.setImageDrawable(calendarDrawable);
        // Shown by default; bindDetails hides it again when the assignment has no due date.
        calendarButton.setVisibility(View.VISIBLE);
        calendarButton.setOnClickListener(this);

		TextView textBanner = (TextView) findViewById(R.id.link_action_text_id);
		textBanner.setTextColor(Style.getTextBannerColor(this));
		textBanner.setText(getString(R.string.view_assignment));

		// Runs after calendarButton and the banner are set up, since binding changes the button's
		// visibility.
		bindDetails();

        View tabletModalContainer = findViewById(R.id.tablet_modal_frame);

        View tabletModalContent = findViewById(R.id.tablet_modal_content);
        if (tabletModalContainer != null && tabletModalContent != null) {
            tabletModalContainer.setOnClickListener(this);
            tabletModalContent.setOnClickListener(this);
        }

        ((ScrollView)findViewById(R.id.news_detail_scrollview_id)).smoothScrollTo(0, 0);

        if(accessibilityEnabled) {
            calendarButton.setContentDescription(getString(R.string.talkback_addtocalendar_button_string));
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    /**
     * Unregisters this activity from IntentHelper, then forwards the event's index and ids as the
     * request code and grant results. The permissions array is empty because only the grant
     * results are read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds ii){
        IntentHelper.unregisterActivity(this);

        onRequestPermissionsResult(ii.index, new String[]{}, ii.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Log.e("CoursesAssigDetlScreen", "CoursesAssignmentDetailScreen  onRequestPermissionsResult : requestCode = " + requestCode);
        switch (requestCode) {
            case 0xcd: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAddToCalendarDialog();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling with interruption stops a pending link lookup once the screen is no longer
        // visible; a task that was already cancelled is left alone.
        if (mimeTypeTask != null && !mimeTypeTask.isCancelled()) {
            mimeTypeTask.cancel(true);
        }
    }
}
