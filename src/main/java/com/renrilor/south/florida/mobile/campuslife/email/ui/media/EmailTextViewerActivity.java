/*
 * Shows a text attachment. onCreate shows a spinner, and loadText starts TextLoadTask on
 * TaskExecutor's executor. The task reads all the content behind the "url" extra into memory,
 * decodes it as UTF-8 and passes it to the callback on the main thread. The callback hides the
 * spinner and shows the text. Whenever nothing could be read, the placeholder "*no content*" is
 * delivered instead of null.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class EmailTextViewerActivity extends FragmentActivity {
    private TextView textView;
    private ProgressBar progressBar;

    private void loadText(String uri) {
        final Uri src = Uri.parse(uri);

        new TextLoadTask(src, new Updatable<Spanned>() {
            @Override
            public void reset() {

            }

            @Override
            public void setData(Spanned spanned) {
                // Runs on the main thread through onPostExecute; the value is never null because
                // readText substitutes the placeholder.
                progressBar.setVisibility(View.GONE);
                textView.setText(spanned);
            }
        }).executeOnExecutor(TaskExecutor.getExecutor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_viewer);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        textView = findViewById(R.id.main_text_view);
        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
        loadText(url);
        setResult(200, getIntent());
    }

    private static class TextLoadTask extends AsyncTask<Void, Void, Spanned> {
        private Uri uri;
        private Updatable<Spanned> callback;

        TextLoadTask(Uri uri, Updatable<Spanned> callback) {
            this.uri = uri;
            this.callback = callback;
        }

        /**
         * Three paths yield the placeholder: a null uri, a null stream from the resolver, and an
         * IOException, which leaves text null.
         */
        protected Spanned readText(Void... voids) {
            SpannableString text = null;

            if (uri == null) {
                return new SpannableString("*no content*");
            }

            final Context ctx = Main.getAppContext();
            InputStream inputStream = null;
            ByteArrayOutputStream writer = null;

            try {
                inputStream = ctx.getContentResolver().openInputStream(uri);

                if (inputStream == null) {
                    return new SpannableString("*no content*");
                }

                writer = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until read returns -1 at end of stream, so the whole file
                // is held in memory before decoding.
                byte[] buffer = new byte[8192];
                int len = 0;

                while (true) {
                    len = inputStream.read(buffer);
                    if (len <= 0) {
                        break;
                    }
                    writer.write(buffer, 0, len);
                }

                // Decoding the full byte array at once, rather than each chunk, keeps multi-byte
                // UTF-8 characters that span a chunk boundary intact.
                String content = new String(writer.toByteArray(), Charset.forName("UTF-8"));
                text = new SpannableString(content);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed on every path out of the try, including the early
                // placeholder return.
                Util.closeQuietly(writer);
                Util.closeQuietly(inputStream);
            }

            return text == null ? new SpannableString("*no content*") : text;
        }

        protected void onTextLoaded(Spanned res) {
            if (callback != null) {
                callback.setData(res);
            }
        }

        @Override
        protected Spanned doInBackground(Void[] params) {
            return readText(params);
        }

        @Override
        protected void onPostExecute(Spanned res) {
            onTextLoaded(res);
        }
    }
}
