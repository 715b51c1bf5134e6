/*
 * Shows a reply form for one email message that arrives in the launching intent as serialized
 * bytes. It fills in the recipient, subject and quoted original body, then posts the edited HTML
 * as a reply. onCreate sets up the header, then loadReplyMessage starts fetches for the message
 * content and its attachments; when the content arrives, the body is rendered with inline images
 * and Send and Cancel become clickable. Inline images come through a PagedSource whose pages count
 * the inline image attachments, and each loaded image makes the editor redraw. Tapping Send turns
 * the editor back into HTML and waits on the reply in SendEmailTask, then either closes on success
 * or re-enables the header and shows an error dialog.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAddress;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailBody;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessageContent;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.AttachmentUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailFormatter;
import com.renrilor.south.florida.mobile.campuslife.email.store.ResponseUtils;
import com.renrilor.south.florida.mobile.campuslife.email.PagedSource;
import com.renrilor.south.florida.mobile.campuslife.email.view.EmailContentTask;
import com.renrilor.south.florida.mobile.campuslife.email.view.EmailImageGetter;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposeActivity extends FragmentActivity implements View.OnClickListener {
    private TextView leftHeaderText;
    private TextView rightHeaderText;
    private TextView subjectView;
    private EmailMessage message;
    private Drawable overlayDrawable;
    private EditText bodyEditor;
    /**
     * Elapsed-realtime stamp of the last accepted header tap; onClick compares against it to drop
     * taps that come too close together.
     */
    private long lastClickTime;
    /**
     * Filled from AttachmentUtils on the first image page request and reused for later pages; if
     * the utility returns null, the next request asks again.
     */
    private List<EmailAttachment> attachments;
    private View progressContainer;
    /**
     * Format strings read from resources on the first onCreate and kept in static fields across
     * instances; buildReplySeparator needs both to be set before it runs.
     */
    private static String datetimePattern;
    private static String replySeparatorPattern;

    /**
     * Builds the image source handed to EmailImageGetter; the editor passed in is the one that is
     * refreshed when an image finishes loading.
     */
    private PagedSource<Drawable> createImageLoader(EditText editor) {
        return new PagedSource<Drawable>() {

            @Override
            public Future<Response> loadPage(int page) {
                if (attachments == null) {
                    attachments = AttachmentUtils.getAttachments();
                }
                if(attachments == null) {
                    return null;
                }
                // The size check is only an early exit; the page must still match a position among
                // the inline image attachments counted below.
                if(page >= attachments.size()) {
                    return null;
                }
                // Page numbers count only inline attachments whose type contains "image". Example:
                // with [inline image/png, pdf, inline image/jpeg], page 0 fetches the png, page 1
                // the jpeg, and page 2 passes the size check but falls through to null.
                int count = 0;
                for (EmailAttachment attachment : attachments) {
                    if(attachment.isInline() && attachment.getType().contains("image")) {
                        if(count == page) {
                            return EmailServices.getAttachment(ApiKeyUtils.getApiKey(), attachment);
                        }
                        else {
                            count++;
                        }
                    }
                }
                return null;
            }

            @Override
            public void reset() {
            }

            @Override
            public void onLoaded(Drawable data) {
                if (data != null) {
                    // Setting the editor's current text again makes it rebuild its content, so an
                    // image that has just arrived can be shown.
                    editor.setText(editor.getText());
                }
            }
        };
    }

    /**
     * Waits off the main thread on a reply request that has already started, then hands the result
     * to the callback on the main thread; the result is null on any failure.
     */
    private static class SendEmailTask extends AsyncTask<Void, Void, Response> {

        private Future<Response> future;
        private Updatable<Response> callback;

        SendEmailTask(Future<Response> future, Updatable<Response> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            return awaitResponse(voids);
        }

        protected Response awaitResponse(Void... voids) {
            try {
                // get blocks until the request finishes; any exception, interruption included, is
                // printed and becomes a null result, which the callback treats as an empty
                // response.
                return future.get();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Response result) {
            deliverResult(result);
        }

        protected void deliverResult(Response result) {
            // With no callback, the result is dropped.
            if (callback != null) {
                callback.setData(result);
            }
        }
    }


    /**
     * Shows a DialogFactory dialog with the message and an OK button whose positive click
     * dismisses it.
     */
    private void showErrorDialog(String message) {
        DialogFactory.createTitledDialog(this,
                message,
                getString(R.string.ok),
                null,
                (dialog, id) -> {
                   if(id==DialogInterface.BUTTON_POSITIVE) {
                       dialog.dismiss();
                   }
                }, getString(R.string.email_reply)).show();
    }

    /**
     * Wraps the HTML in the JSON shape EmailBody is built from: the content plus a contentType of
     * html. If put throws, the error is printed and the body is built from whatever fields were
     * already set.
     */
    private EmailBody buildMessageBody(String content){
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("contentType", "html");
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return new EmailBody(json);
    }
    /**
     * Builds the small quoted header placed above the original body. replySeparatorPattern
     * receives the formatted date, the sender name and the sender address wrapped as &lt;x&gt;, so
     * the address shows in angle brackets instead of being read as a tag.
     */
    private static String buildReplySeparator(EmailMessage message) {
        String formattedDate = EmailFormatter.formatDate(message, datetimePattern);
		EmailAddress sender = message.getFrom();
		return String.format("<br><br><small>%s</small><br><br>",
				String.format(replySeparatorPattern, formattedDate, sender.getName(),
		        "&lt;" + sender.getEmail() + "&gt;"));
	}

    /**
     * Puts the caret after the whole quoted text, so typing starts below the original message.
     */
    private static void setCursorToEnd(EditText editor) {
        editor.setSelection(editor.getText().length());
    }

    private void setSendProgressVisible(boolean visible) {
        // Does nothing if no progress container was found.
        if (progressContainer == null) {
            return;
        }
        progressContainer.setVisibility(
                visible ? View.VISIBLE : View.GONE
        );
    }
    private void loadReplyMessage() {
        // Both requests start here, before the null check below; the attachments future goes to
        // AttachmentUtils, from which the image source later asks for the attachment list.
        Future<Response> f = EmailServices.getMessageContent(ApiKeyUtils.getApiKey(), message);
        AttachmentUtils.setFuture(EmailServices.getAttachments(ApiKeyUtils.getApiKey(), message));
        TextView to = (TextView) findViewById(R.id.email_compose_to_value);
        TextView cc = (TextView) findViewById(R.id.email_compose_cc_value);
        // Kept as a field because sendMessage reads the edited subject from it.
        subjectView = (TextView) findViewById(R.id.email_compose_subject_value);
        if(message != null) {
            // The reply is addressed to the original sender only; cc is cleared here and its row
            // is hidden in onCreate.
            to.setText(message.getFrom().getEmail());
            cc.setText("");
            subjectView.setText(getString(R.string.email_reply_subject, message.getSubject()));
            // bodyEditor is assigned only when a message exists, and sendMessage returns early
            // while it is null.
            bodyEditor = (EditText) findViewById(R.id.email_compose_edit);
            EmailContentTask emailContentTask = new EmailContentTask(f, new Updatable<EmailMessageContent>() {
                @Override
                public void reset() {

                }

                @Override
                public void setData(EmailMessageContent emailMessageContent) {
                    if(emailMessageContent == null) {
                        return;
                    }
                    Spanned span;
                    // The separator is prepended to the original HTML, so the quote opens with a
                    // dated header line.
                    String body = buildReplySeparator(message) + emailMessageContent.getBody().getContent();
                    // The fromHtml overload that takes flags exists from API 24, so older devices
                    // use the older form; both pass an EmailImageGetter, so img tags resolve
                    // through the overlay drawable and the inline image source.
                    if (Build.VERSION.SDK_INT > 23) {
                        span = Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY,
                                new EmailImageGetter(overlayDrawable, createImageLoader(bodyEditor)), null);
                    }
                    else {
                        span = Html.fromHtml(body, new EmailImageGetter(overlayDrawable, createImageLoader(bodyEditor)), null);
                    }
                    bodyEditor.setHint("");
                    bodyEditor.setText(span);
                    setCursorToEnd(bodyEditor);
                    // Send and Cancel become usable only here, so they stay disabled until the
                    // quoted content has been rendered; a null content leaves them disabled.
                    enableHeaderButtons();
                }
            });
            // Runs on the executor from TaskExecutor rather than through execute().
            emailContentTask.executeOnExecutor(TaskExecutor.getExecutor());
        }
        else {
            // With no message the fields stay blank, and the header buttons stay disabled because
            // only the content callback enables them.
            to.setText("");
            cc.setText("");
            subjectView.setText("");
        }
    }

    private void sendMessage() {
        if(bodyEditor == null) {
            return;
        }
        // Send is disabled before the request starts so a second tap cannot post the reply twice;
        // it is re-enabled whenever the send does not succeed.
        disableHeaderButtons();
        setSendProgressVisible(true);
        String body;
        // Converts the edited spans, including the quoted part, back to HTML; the overload that
        // takes an option flag exists only from API 24.
        if(Build.VERSION.SDK_INT > 23) {
            body = Html.toHtml(bodyEditor.getEditableText(),1);
        }
        else {
            body = Html.toHtml(bodyEditor.getEditableText());
        }
        // Uses the subject field's current text, so edits to it are sent; the original subject is
        // the fallback when the field was never found.
        CharSequence subject = (subjectView == null) ? message.getSubject() : subjectView.getText();
        EmailBody emailBody = buildMessageBody(body);
        Future<Response> replyFuture = EmailServices.reply(ApiKeyUtils.getApiKey(), message, subject, emailBody);
        // A null future means the request could not be started; the else branch then reports it
        // without starting a task.
        if(replyFuture != null) {
            new SendEmailTask(replyFuture, new Updatable<Response>() {
                @Override
                public void reset() {
                }

                @Override
                public void setData(Response response) {
                    // Runs from onPostExecute on the main thread, so views can be touched here.
                    setSendProgressVisible(false);
                    if(response != null) {
                        // Only 202 counts as sent; any other code, 200 included, re-enables Send
                        // and shows the service's error text after the generic message.
                        if(response.getStatusCode() == 202) {
                            ResponseUtils.showToast(getString(R.string.message_sent));
                            // After the toast, a successful send closes the compose screen.
                            finish();
                        }
                        else {
                            enableHeaderButtons();
                            String errorMsg = ResponseUtils.errorMessageOf(response);
                            showErrorDialog(getString(R.string.email_send_error) + " " + errorMsg);
                        }
                    }
                    else {
                        // The header buttons are re-enabled on a null response so the user can
                        // retry after this error.
                        enableHeaderButtons();
                        // The text starts with a comma because it is appended directly to the
                        // email_send_error string.
                        String errorMsg = ", empty response from email service.";
                        showErrorDialog(getString(R.string.email_send_error) + errorMsg);
                    }
                }
            }).executeOnExecutor(TaskExecutor.getExecutor());
        }
        else {
            setSendProgressVisible(false);
            enableHeaderButtons();
            String errorMsg = ", no response from email service.";
            showErrorDialog(getString(R.string.email_send_error) + errorMsg);
        }
    }

    /**
     * Only the right-hand Send button is disabled; Cancel stays usable while a send is pending.
     */
    private void disableHeaderButtons(){
        rightHeaderText.setOnClickListener(null);
        rightHeaderText.setTypeface(null, Typeface.NORMAL);
        rightHeaderText.setTextColor(Style.getTextButtonDisabledColor(this));
        rightHeaderText.setEnabled(false);
    }

    /**
     * Sets the click listener together with the colour and type, because initHeader leaves both
     * buttons without a listener.
     */
    private void enableHeaderButtons(){
        rightHeaderText.setTextColor(Style.getActionbarOverflowColor(this));
        rightHeaderText.setTypeface(null, Typeface.BOLD);
        rightHeaderText.setOnClickListener(this);
        rightHeaderText.setEnabled(true);

        leftHeaderText.setTextColor(Style.getActionbarOverflowColor(this));
        leftHeaderText.setOnClickListener(this);
        leftHeaderText.setEnabled(true);
    }

    /**
     * Hides the centre title and the back icon, and shows Cancel and Send greyed and disabled
     * until content loads.
     */
    private void initHeader(){
        findViewById(R.id.email_header_text_center).setVisibility(View.GONE);
        findViewById(R.id.email_header_back_icon).setVisibility(View.GONE);
        leftHeaderText = (TextView) findViewById(R.id.email_header_text_left);
        leftHeaderText.setEnabled(false);
        leftHeaderText.setTypeface(null, Typeface.NORMAL);
        leftHeaderText.setTextColor(Style.getTextButtonDisabledColor(this));
        leftHeaderText.setText(getString(R.string.cancel));
        rightHeaderText = (TextView) findViewById(R.id.email_header_text_right);
        rightHeaderText.setEnabled(false);
        rightHeaderText.setTypeface(null, Typeface.NORMAL);
        rightHeaderText.setTextColor(Style.getTextButtonDisabledColor(this));
        rightHeaderText.setText(getString(R.string.send));
    }

    @Override
    public void onClick(View v) {
        // Ignore repeated taps within one second.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        // The stamp moves only when a tap is accepted, so a burst of taps is measured from its
        // first tap. Example: taps at 0 ms and 600 ms drop the second; a tap at 1100 ms runs.
        lastClickTime = SystemClock.elapsedRealtime();
        int id = v.getId();
        if (id == R.id.email_header_text_left) {
            CommonUtil.hideSoftInput(this);
            finish();
        } else if (id == R.id.email_header_text_right) {
            CommonUtil.hideSoftInput(this);
            sendMessage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_compose);
        // Makes the window fill the screen with a transparent background.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transparent));

        // The message to reply to arrives as serialized bytes under the EmailMessage extra; every
        // later step reads the object deserialized here.
        message = (EmailMessage) Util.deserialize(getIntent().getByteArrayExtra("EmailMessage"));
        overlayDrawable = ContextCompat.getDrawable(this, R.drawable.bg_overlay);
        progressContainer = findViewById(R.id.progress_bar_container);
        findViewById(R.id.email_compose_cc_container).setVisibility(View.GONE);
        findViewById(R.id.email_compose_cc_line).setVisibility(View.GONE);
        TextView progressTxt = (TextView) progressContainer.findViewById(R.id.text);
        if(progressTxt != null) {
            progressTxt.setText(getString(R.string.message_sending));
        }
        // The patterns are read once per process into static fields; the null check on
        // datetimePattern guards both of them.
        if (datetimePattern == null) {
            datetimePattern = getString(R.string.email_reply_separator_datetime_pattern);
            replySeparatorPattern = getString(R.string.email_reply_separator_pattern);
        }
        // initHeader must run before loadReplyMessage, because the content callback enables the
        // header views that initHeader looks up.
        initHeader();
        loadReplyMessage();
    }
}
