/*
 * Lists the entries of a zip attachment. onCreate sets the title from the "name" extra and
 * attaches an empty AttachmentAdapter to the RecyclerView, then showArchive runs ZipLoadTask on
 * TaskExecutor's executor. The task reads the content behind the "url" extra in stream order and
 * builds one Spanned per entry: bold full names for directories, the last path segment for files.
 * On the main thread, the callback swaps that list into the adapter and refreshes it. An error
 * stops the walk, but the entries read before it are kept.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmailZipViewerActivity extends FragmentActivity {
    private AttachmentAdapter adapter;
    private TextView titleView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zip_viewer);

        final Intent intent = getIntent();
        final String uri = intent.getStringExtra("url");
        final String title = intent.getStringExtra("name");
        titleView = findViewById(R.id.zip_title);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);

        rv.addItemDecoration(new DividerItemDecoration.Builder(this)
                .setDividerDrawable(R.drawable.module_management_divider)
                .build());
        // Starts empty so the list can render before the task finishes; the null listener means no
        // row gets an action.
        adapter = new AttachmentAdapter(new ArrayList<Spanned>(2), null);
        rv.setAdapter(adapter);
        showArchive(title, uri);

        setResult(200, getIntent());
    }

    private void showArchive(final String title, String uri) {
        titleView.setText(title);
        final Uri src = Uri.parse(uri);
        ZipLoadTask task = new ZipLoadTask(src, new Updatable<List<Spanned>>() {
            @Override
            public void reset() {
            }

            @Override
            public void setData(List<Spanned> spanneds) {
                // The task's list replaces the adapter's list rather than being copied into it,
                // and notifyDataSetChanged redraws every row.
                adapter.setItems(spanneds);
                adapter.notifyDataSetChanged();
            }
        });
        task.executeOnExecutor(TaskExecutor.getExecutor());
    }

    private static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private List<Spanned> items;
        private RowListener listener;

        AttachmentAdapter(List<Spanned> entries, RowListener onRowClickListener) {
            items = entries;
            listener = onRowClickListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.widget_email_attachment_item, parent, false);
            return new AttachmentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            Spanned attachment = items.get(position);
            // Every row hides the icon and shows the entry's prepared text as it is, styled or
            // plain.
            holder.iconView.setVisibility(View.GONE);
            holder.nameView.setText(attachment);

            // When a listener is set, each bind hands it the row's card view and adapter position.
            if (listener != null) {
                listener.onViewAction(holder.cardView, position);
            }
        }

        public void setItems(List<Spanned> entryList) {
            items = entryList;
        }

        static class AttachmentViewHolder extends RecyclerView.ViewHolder {
            View cardView;
            TextView nameView;
            ImageView iconView;

            AttachmentViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.email_attachment_card_view);
                nameView = itemView.findViewById(R.id.email_attachment_name);
                iconView = itemView.findViewById(R.id.email_attachment_icon);
            }
        }
    }

    private static class ZipLoadTask extends AsyncTask<Void, Void, List<Spanned>> {
        private Uri uri;
        private Updatable<List<Spanned>> callback;

        ZipLoadTask(Uri uri, Updatable<List<Spanned>> callback) {
            this.uri = uri;
            this.callback = callback;
        }

        protected List<Spanned> readEntries(Void... voids) {
            List<Spanned> results = new ArrayList<>();

            if (uri == null) {
                return results;
            }

            try {
                final Context ctx = Main.getAppContext();
                final ContentResolver resolver = ctx.getContentResolver();

                // try-with-resources closes the zip stream, and through it the resolver stream it
                // wraps, after the loop or on error.
                try (ZipInputStream zipStream = new ZipInputStream(resolver.openInputStream(uri))) {
                    for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
                        if (entry.isDirectory()) {
                            // The name is HTML-escaped before it is wrapped in <b>, so characters
                            // such as < or & in a directory name show as text; "docs/" is shown
                            // bold with its full path.
                            results.add(Html.fromHtml("<b>" + TextUtils.htmlEncode(entry.getName()) + "</b>"));
                        } else {
                            // Files show only their last path segment: "docs/report.pdf" becomes
                            // "report.pdf", so same-named files in different folders look alike.
                            SpannableString name =  new SpannableString(Uri.parse(entry.getName()).getLastPathSegment());
                            results.add(name);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while opening or reading the archive is printed, and the entries
                // gathered before it are still returned.
                e.printStackTrace();
            }

            return results;
        }

        protected void onEntriesLoaded(List<Spanned> results) {
            if (callback != null) {
                callback.setData(results);
            }
        }

        @Override
        protected List<Spanned> doInBackground(Void[] aVoid) {
            return readEntries(aVoid);
        }

        @Override
        protected void onPostExecute(List<Spanned> spanneds) {
            onEntriesLoaded(spanneds);
        }
    }
}
