/*
 * Builds a tablet admissions page from a property-list configuration string saved in
 * PushNotificationStateStore. onCreate parses that string and fills the header with a logo, a
 * title and linkified about text. When the config gives a team feed URL, it starts a background
 * TeamLoader that fills a two-column grid. It then builds a request form from the config items and
 * adds up to three plain text sections. The loaded team array is kept in a static field of
 * PushNotificationStateStore, so later screens reuse it instead of fetching again. The right
 * header button shows or hides the request panel, submitting the form opens an email chooser, and
 * tapping a team cell opens AdmissionsTeamDetailScreen with that entry.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Feed;
import com.c.a.courses.Feed.FeedEntry;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.modules.AdmissionsModule;
import com.ralrazo.ical.PlistParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AdmissionsTeamDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;

import java.io.ByteArrayInputStream;
import java.util.regex.Pattern;

/**
 * The activity is its own click listener for the header buttons, section title texts and submit
 * button, and its own item listener for the team grid, so onClick and onItemClick route events by
 * view id.
 */
public class TabletAdmissionsScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private String         emailRegex     = "(.+)\\@(.+)\\.(.+)";
    private LinearLayout   teamContainer;
    private GridView       teamGrid;
    private Pattern        emailPattern;
    private TeamAdapter    teamAdapter;
    /**
     * Passed as the cache age to every TeamLoader. It is static, so all instances share it.
     */
    private static int     cacheMaxAge    = 3650;
    private PlistDict      screenConfig;
    private PlistDict      requestInfo;
    private PlistDict      teamShare;
    /**
     * Static, so each onCreate overwrites it for every instance. It may be null when the config
     * has no RequestInfoItems, which buildRequestForm allows.
     */
    private static PlistDict[] requestItems;
    private SectionHolder  teamSection;
    private SectionHolder  requestSection;
    private Button         rightButton;
    /**
     * Indexed like requestItems. Items hidden by config leave null slots, which submitRequest
     * skips.
     */
    private View[]         requestViews;
    private String         bannerTitle;
    /**
     * False means the request panel has weight 0 and is hidden. Only toggleLayout flips it.
     */
    private boolean sectionsExpanded = false;

    /**
     * Links a section's root view, its title bar and, for the team section, the feed URL. The
     * holder is also stored as a tag on the title text under list_parent_container_id.
     */
    public static class SectionHolder {
        View rootView;
        View titleView;
        String url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        pageTitle = Analytics.SCREEN_ADMISSIONS;
        setContentView(R.layout.screen_admissions);
        emailPattern = Pattern.compile(emailRegex);

        bannerTitle  = getIntent().getStringExtra("com.dub.app.banner_title");
        // A missing banner extra falls back to "Admissions". The same value is later passed to the
        // detail screen as its button label.
        bannerTitle  = (bannerTitle == null) ? "Admissions" : bannerTitle;
        setupHeader(bannerTitle, this);

        sectionsExpanded = false;

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout root  = (LinearLayout) this.findViewById(R.id.admissions_container_id);
        LinearLayout requestRoot  = (LinearLayout) this.findViewById(R.id.admissions_request_container_id);
        teamContainer = (LinearLayout)findViewById(R.id.admissions_team_container_id);
        teamGrid      = (GridView) this.findViewById(R.id.admissions_grid_id);
        Point size = new Point();
        // The display size is in pixels, so each of the two grid columns gets half the full screen
        // width.
        getWindowManager().getDefaultDisplay().getSize(size);

        teamGrid.setColumnWidth(size.x / 2);
        teamGrid.setNumColumns(2);

        teamGrid.setOnItemClickListener(this);

        // parseConfig returns null for a blank stored string, so AdmissionsModule receives null in
        // that case.
        PlistDict config = parseConfig(PushNotificationStateStore.getStoredValueSafely("com.dub.app.config"));
        screenConfig     = (new AdmissionsModule(config)).getResource();

        requestItems     = screenConfig.getDictArray("RequestInfoItems");

        ImageView logoView    = (ImageView) findViewById(R.id.admissions_image);
        TextView  detailsView = (TextView)  findViewById(R.id.admissions_detail_id);
        TextView  titleView   = (TextView)  findViewById(R.id.admissions_title);

        bindHeader(screenConfig, logoView, detailsView, titleView);

        teamShare        = screenConfig.getDict("teamShareUrl");
        // The team section and its loader exist only when teamShareUrl has a non-blank value.
        // Otherwise teamSection stays null and no feed is fetched.
        if (teamShare != null && !CommonUtils.isBlank(teamShare.getString("value"))) {
            // A blank share title falls back to "Admissions".
            teamSection = createTeamHeader(CommonUtils.isBlank(teamShare.getString("title")) ? "Admissions" : teamShare.getString("title"), teamContainer, inflater, root);
            teamSection.url = teamShare.getString("value");
            TeamLoader task = new TeamLoader(this, teamSection, R.drawable.avatar, false, false);
            task.execute();
        }

        requestInfo = screenConfig.getDict("RequestInfo");
        String requestTitle = ("Request More Information");
        if (requestInfo != null && !CommonUtils.isBlank(requestInfo.getString("title"))) {
            requestTitle = requestInfo.getString("title");
        }

        // The request header is always created, but buildRequestForm adds it to the page only when
        // at least one field is visible.
        requestSection = createTitledHeader(requestTitle, inflater.inflate(R.layout.widget_admissions, null), R.id.admissions_parent_container_id, inflater, requestRoot);

        if (requestInfo != null) {
            String title = "Request More Information";
            if(!CommonUtils.isBlank(requestInfo.getString("title"))){
                title = requestInfo.getString("title");
            }
            // The form, its submit button and the right header button are set up only when a
            // RequestInfo dict exists.
            buildRequestForm(title, inflater, requestRoot, requestSection, requestItems);
        }

        addSections(screenConfig, root, inflater);

        ((ScrollView)findViewById(R.id.mainScrollPanel)).smoothScrollTo(0, 0);
        findViewById(R.id.mainScrollPanel).setOnClickListener(null);

    }

    /**
     * Turns the string into bytes with the platform default charset and parses them as a plist.
     * Blank input returns null without parsing, and the stream is closed in the finally block even
     * when parsing throws.
     */
    public static PlistDict parseConfig(String configContent) {
        PlistDict dict = null;
        if (!CommonUtils.isBlank(configContent)) {
            ByteArrayInputStream is = null;
            try {
                is = new ByteArrayInputStream(configContent.getBytes());
                PlistParser parser = new PlistParser();
                dict = parser.parse(is);
            } finally {
                Util.closeQuietly(is);
            }
        }
        return dict;
    }

    /**
     * Static nested task that reaches the activity only through its screen field. It updates
     * screen.teamGrid, teamContainer and teamAdapter directly.
     */
    private static class TeamLoader extends ItemListTask {
        private SectionHolder holder;
        private int columns;
        private TabletAdmissionsScreen screen;
        private boolean withAuth;
        private boolean forceRefresh;

        public TeamLoader(TabletAdmissionsScreen screen, SectionHolder holder, int columns, boolean forceRefresh, boolean withAuth) {
            super(
                    screen,
                    holder.url,
                    forceRefresh,
                    withAuth,
                    "descending",
                    cacheMaxAge
            );
            this.screen = screen;
            this.holder  = holder;
            this.columns = columns;
            this.withAuth = withAuth;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading state before the background fetch; showTeams clears it.
            screen.setLoading(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            showTeams((FeedEntry[]) result);
        }

        /**
         * Runs on the UI thread with the loaded entries. A null or empty result hides the team
         * container, so a failed fetch simply leaves no team section.
         */
        protected void showTeams(FeedEntry[] teams) {
            screen.setLoading(false);
            LinearLayout container = (LinearLayout)holder.rootView.findViewById(R.id.admissions_team_container_id);
            if (teams != null && teams.length > 0) {
                container.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                // determine minimum height;
                int headerSize  = TabletHelper.dpToPx(140.0F, screen);
                int rowHeight   = 150; // height in pixels
                // The grid is given a fixed height of a 140dp header plus 150 px per row, counted
                // as length/2 + 1. For example 5 teams give 3 rows, or header + 450 px. 4 teams
                // also give 3 rows, so even counts get one spare row.
                int totalHeight = headerSize + ((teams.length/2 + 1) * rowHeight);
                screen.teamGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));

                screen.teamContainer.setVisibility(View.VISIBLE);

                // TeamAdapter is an inner class, so it is created through the screen instance.
                screen.teamAdapter = screen.new TeamAdapter(this.screen, teams, this.columns);
                screen.teamGrid.setAdapter(screen.teamAdapter);
                screen.teamAdapter.notifyDataSetChanged();
            } else {
               screen.teamContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Returns null when the request times out, returns an error, or its model is not a feed.
         * Errors are logged with the URL and reported as "error" progress. The wait is three times
         * AppConfig.requestTimeout.
         */
        protected FeedEntry[] fetchTeams(Object... args) {
            FeedEntry[] entries = null;
            Request request = new Request(holder.url);
            if (withAuth) {
                request.setCallback(AuthCredentials.getInstance());
            }

            Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);


            if (response != null) {
                if (!response.isError()) {
                    Feed feed = Feed.wrap(response.getModel());
                    if (feed != null) {
                        entries = feed.getEntries();
                    }
                } else {
                    DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + holder.url);
                    reportProgress("error");
                }
            } else {        // response timed out
                DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + holder.url);
                reportProgress("error");
            }

            return entries;
        }

        // the loaded team list is cached for the whole app
        @Override
        protected FeedEntry[] loadItems(Object... args) {

           // Only a null cache triggers a fetch. A failed fetch stores null again, so the next
           // load retries. Any non-null array, even an empty one, is reused from then on.
           if (PushNotificationStateStore.announcementArray == null) {
               PushNotificationStateStore.announcementArray = fetchTeams(args);
           }
           return PushNotificationStateStore.announcementArray;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadItems(objects);
        }
    }

    /**
     * Grid adapter over the team entries. A null array counts as zero items.
     */
    public class TeamAdapter extends  BaseAdapter {
        private TabletAdmissionsScreen screen;
        private FeedEntry[] teams;
        private int columns;

        public TeamAdapter(TabletAdmissionsScreen screen, FeedEntry[] teams, int cols) {
            this.screen = screen;
            this.teams = teams;
            this.columns = cols;
        }

        @Override
        public int getCount() {
            if (this.teams == null) {
                return 0;
            }

            return this.teams.length;
        }

        @Override
        public Object getItem(int i) {
            if (this.teams == null) {
                return null;
            }
            return this.teams[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RelativeLayout container;

            // A recycled container is reused but emptied, and a fresh item layout is inflated on
            // every call. Views are therefore never stale, at the cost of inflating each time.
            if (view == null) {
                container = new RelativeLayout(screen);
            } else {
                container = (RelativeLayout)view;
            }

            // onItemClick switches on this id, and the tag set below carries the entry to the
            // detail screen.
            container.setId(R.id.news_container_id);
            container.setBackgroundColor(Color.BLACK);
            container.removeAllViews();
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));


            View convertView = this.screen.getLayoutInflater().inflate(R.layout.widget_admission_item, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(1, 1, 1 , 1);
            convertView.setLayoutParams(params);

            TextView details = (TextView)convertView.findViewById(R.id.news_item_title);
            String title = teams[i].getString("name");
            details.setText(title);

            TextView phone  =(TextView) convertView.findViewById(R.id.phone_directory_item);
            String phoneStr = teams[i].getTitle();
            phone.setText(phoneStr);

            ImageView image = (ImageView) convertView.findViewById(R.id.directory_image_id);
            // Image source order: the entry's "image" string first, then the enclosure URL if its
            // type is blank or contains "image". Otherwise no image is loaded and the layout's own
            // drawable stays.
            if (!CommonUtils.isBlank(teams[i].getString("image"))) {
                ScaledImageLoadTask task = new ScaledImageLoadTask(this.screen, teams[i].getString("image"), image, false, true);
                task.execute();
            } else if (!CommonUtils.isBlank(teams[i].getEnclosureUrl())) {
                if (CommonUtils.isBlank(teams[i].getEnclosureType()) || teams[i].getEnclosureType().indexOf("image") >= 0) {
                    ScaledImageLoadTask task = new ScaledImageLoadTask(this.screen, teams[i].getEnclosureUrl(), image, false, true);
                    task.execute();
                }
            }
            image.setContentDescription(title);
            container.addView(convertView);
            container.setTag(teams[i]);


            return container;
        }

    }

    /**
     * Inflates one form row and tags it with its RequestField so readFieldValue and submitRequest
     * can read it later. Each row is inserted before the container's current last child, so rows
     * keep config order ahead of whatever sits last.
     */
    private View addRequestField(LayoutInflater inflater, LinearLayout container, RequestField field, String title, String value, int type) {
        View view = inflater.inflate(R.layout.widget_admissions_request, null);
        TextView titleView = (TextView) view.findViewById(R.id.admissions_request_text);
        // A SECTION_HEADER row hides its label but still shows a text box, using the value as the
        // hint.
        titleView.setVisibility((RequestField.SECTION_HEADER == type) ? View.GONE : View.VISIBLE);
        titleView.setText(CommonUtils.isBlank(title) ? "" : title);
        switch(type) {
            case RequestField.SECTION_HEADER:
            case RequestField.TEXT: {
                EditText editText = (EditText) view.findViewById(R.id.admissions_request_edittext);
                editText.setVisibility(View.VISIBLE);
                field.hint = value;
                editText.setHint(value);
                // The hint word picks the keyboard: "email" gives an email-address keyboard and
                // "phone" a phone pad, in any case. Any other hint keeps the layout's input type.
                if ("email".equalsIgnoreCase(value)) {
                    editText.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if ("phone".equalsIgnoreCase(value)) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                break;
            }
            case RequestField.SPINNER: {
                // Options are split on ";", so "Fall;Spring" gives two choices. A null value gives
                // an empty list.
                field.options = (value == null) ? new String[0] : value.split(";");
                Spinner spinner = (Spinner) view.findViewById(R.id.admissions_request_spinner);
                spinner.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.holo_simple_spinner_item, field.options);
                adapter.setDropDownViewResource(R.layout.widget_spinner_text);
                spinner.setAdapter(adapter);
                break;
            }
        }
        if (view != null) {
            // index the view itself so we can reference the request field
            // from within the onClick listener function.
            view.setTag(field);
            container.addView(view, container.getChildCount() - 1);
        }

        return view;
    }

    /**
     * Returns a holder whose title bar starts hidden. The caller shows it and adds the root view
     * to the page. The child with the given id is made visible here.
     */
    private SectionHolder createSectionHeader(String title, View view, int id, LayoutInflater inflater, LinearLayout container) {
        int backgroundColor = -1;
        int textColor       = Color.BLACK;
        SectionHolder holder = new SectionHolder();
        holder.rootView = view;
        holder.titleView = holder.rootView.findViewById(R.id.list_expander_title_id);
        holder.titleView.setBackgroundColor(backgroundColor);
        TextView textView = (TextView) holder.titleView.findViewById(R.id.list_expander_title_text_id);
        holder.rootView.findViewById(id).setVisibility(View.VISIBLE);
        textView.setTextColor(textColor);
        textView.setText(title);
        textView.setOnClickListener(this);
        textView.setTag(R.id.list_parent_container_id, holder);
        holder.titleView.setTag(title);
        holder.titleView.setVisibility(View.GONE);

        return holder;
    }

    /**
     * Same as createSectionHeader but uses the team title ids and makes no child visible. Its root
     * is the team container already in the layout, so it is never added to the page.
     */
    private SectionHolder createTeamHeader(String title, View view, LayoutInflater inflater, LinearLayout container) {
        int backgroundColor = -1;
        int textColor       = Color.BLACK;
        SectionHolder holder = new SectionHolder();
        holder.rootView = view;
        holder.titleView = holder.rootView.findViewById(R.id.list_team_expander_title_id);
        holder.titleView.setBackgroundColor(backgroundColor);
        TextView textView = (TextView) holder.titleView.findViewById(R.id.list_team_expander_title_text_id);
        textView.setTextColor(textColor);
        textView.setText(title);
        textView.setOnClickListener(this);
        textView.setTag(R.id.list_parent_container_id, holder);
        holder.titleView.setTag(title);
        holder.titleView.setVisibility(View.GONE);

        return holder;
    }

    /**
     * Reads text from the edit box for TEXT and SECTION_HEADER rows. For spinners it returns the
     * option at the selected position. Any other type yields "".
     */
    private String readFieldValue(RequestField field, View view) {
        String retValue = "";
        switch(field.inputType) {
            case RequestField.TEXT:
            case RequestField.SECTION_HEADER: {
                EditText editText = (EditText) view.findViewById(R.id.admissions_request_edittext);
                retValue = editText.getText().toString();
                break;
            }
            case RequestField.SPINNER: {
                Spinner spinner = (Spinner) view.findViewById(R.id.admissions_request_spinner);
                retValue = field.options[spinner.getSelectedItemPosition()];
                break;
            }
        }

        return retValue;
    }

    /**
     * The logo loads asynchronously only when its URL is non-blank. The title is read from
     * "mainTitle", then "maintitle", and is hidden when blank. The about text is linkified, so
     * URLs, emails and phone numbers become tappable.
     */
    private void bindHeader(PlistDict info, ImageView imageView, TextView detailView, TextView titleView) {
        String url = info.getString("logo");
        if (!CommonUtils.isBlank(url)) {
            ScaledImageLoadTask task = new ScaledImageLoadTask(this, url, imageView, false, false );
            task.execute();
        }

        String title = info.getString("mainTitle");
        // fall back to the lowercase key
        if (title == null) {
            title = info.getString("maintitle");
        }
        if (CommonUtils.isBlank(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }


        String content = info.getString("aboutText");
        detailView.setText((content == null) ? "" : content);
        Linkify.addLinks(detailView, Linkify.ALL);
    }

    /**
     * Checks three fixed config keys in order. A section is added only when its "sectioncontent"
     * is non-blank, so a dict with a title but no content is skipped.
     */
    private void addSections(PlistDict info, LinearLayout root, LayoutInflater inflater) {

        SectionHolder section;
        PlistDict[] sections = {
                info.getDict("sectionOneAdmissionContent"),
                info.getDict("sectionTwoAdmissionContent"),
                info.getDict("sectionThreeAdmissionContent")
        };

        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && !CommonUtils.isBlank(sections[i].getString("sectioncontent"))) {
                section = createSectionHeader(sections[i].getString("title"), inflater.inflate(R.layout.widget_text, null), R.id.text_id, inflater, root);
                TextView textView = (TextView) section.rootView.findViewById(R.id.text_id);
                textView.setText(sections[i].getString("sectioncontent"));
                section.titleView.setVisibility(View.VISIBLE);
                root.addView(section.rootView);
            }
        }
    }

    /**
     * Turns config items into form rows. An item is shown when "visible" is blank or starts with
     * lowercase "t", and is required when "require" starts with "t". A blank "populated" or one
     * starting with "f" means free text; otherwise the row is a spinner. A blank title with free
     * text gives a SECTION_HEADER. A spinner with a blank "value" falls back to TEXT. For example,
     * {title "Term", populated "true", value "Fall;Spring"} becomes a required-if-flagged spinner
     * with two options.
     */
    private void buildRequestForm(String headerTitle, LayoutInflater inflater, LinearLayout root, SectionHolder form, PlistDict[] requestFields) {
        if(requestFields != null && requestFields.length > 0) {
            // get a short list of views so we can access
            // them later when "Request Info" button is clicked.
            LinearLayout rootLayout = (LinearLayout) form.rootView.findViewById(R.id.admissions_parent_container_id);
            int count = 0;
            requestViews = new View[requestFields.length];
            for (int i = 0; i < requestFields.length; i++) {
                PlistDict item = requestFields[i];
                String isVisible = item.getString("visible");
                if ((CommonUtils.isBlank(isVisible) || isVisible.startsWith("t"))) {
                    RequestField field = new RequestField();
                    field.title = item.getString("title");
                    String requiredField = item.getString("require");
                    field.required = !CommonUtils.isBlank(requiredField) && requiredField.startsWith("t");
                    String populated = item.getString("populated");
                    boolean hasInput = CommonUtils.isBlank(populated) || populated.startsWith("f");
                    count++;
                    field.inputType = (CommonUtils.isBlank(field.title) || !hasInput) ?
                            ((!hasInput) ? RequestField.SPINNER : RequestField.SECTION_HEADER)
                            : RequestField.TEXT;
                    if (field.inputType == RequestField.SPINNER && CommonUtils.isBlank(item.getString("value"))) {
                        field.inputType = RequestField.TEXT;
                    }
                    // Spinners take their options from "value", while the other row types take
                    // their hint from "hint".
                    requestViews[i] = addRequestField(inflater, rootLayout, field, field.title, item.getString((field.inputType == RequestField.SPINNER) ? "value" : "hint"), field.inputType);
                }
            }

            // Only when at least one row is visible do the header button and submit button get
            // wired up and the form get added to the page.
            if (count > 0) {
                rightButton = (Button) this.findViewById(R.id.header_button_right_id);
                rightButton.setContentDescription(getString(R.string.request_more_info_button_string));
                rightButton.setText(headerTitle);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(this);
                LinearLayout.LayoutParams params  = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

                View submitButton = rootLayout.findViewById(R.id.button_id);
                submitButton.setOnClickListener(this);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setContentDescription(getString(R.string.submit_request_button_string));

                form.titleView.setVisibility(View.VISIBLE);
                root.addView(form.rootView);
            }
        }
    }

    /**
     * Uses ACTION_SENDTO with a mailto URI, so only email apps are offered. The subject is added
     * only when it is non-blank, and the keyboard is hidden after the chooser starts.
     */
    private void sendEmail(String to, String subject, String body) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        if(!CommonUtils.isBlank(subject))
        {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
        hideKeyboard();
    }

    /**
     * Describes one form row. inputType holds one of the three constants, hint is "email" or
     * "phone" for validation, and options is set only for spinners.
     */
    private class RequestField {
        static public final int SECTION_HEADER = 1;
        static public final int SPINNER        = 3;
        static public final int TEXT           = 5;
        String title;
        String hint;
        String[] options;
        boolean required;
        int inputType;
    }

    /**
     * Walks the rows in config order and skips null slots. Titled rows add "\nTitle : value";
     * untitled rows add the value and a trailing space. A blank required value, or a required
     * email-hinted value that fails the pattern, shows a toast, sets message to null and stops, so
     * nothing is sent. For example, Name "Ann" then an untitled "hi" gives "\nName : Ann" followed
     * by "hi ".
     */
    private void submitRequest(View[] views, String to, String subject) {
        String message = "";
        Toast warnToast;
        int warnToastMsg;

        for(int i = 0; i < views.length; i++) {
            if(views[i] == null){
                continue;
            }
            RequestField field = (RequestField) views[i].getTag();
            String value = readFieldValue(field, views[i]);

            if(field.required) {
                // a missing or invalid required value cancels the whole request
                if(CommonUtils.isBlank(value)){
                    //raise toast. let user know
                    warnToastMsg = R.string.required_field_msg;
                    message = null;
                    warnToast = Toast.makeText(this, getString(warnToastMsg), Toast.LENGTH_SHORT);
                    warnToast.show();
                    break;
                }else if(!CommonUtils.isBlank(field.hint) && field.hint.equalsIgnoreCase("email")) {
                    if(!emailPattern.matcher(value).matches()){
                        //raise toast. let user know
                        warnToastMsg = R.string.valid_email_msg;
                        message = null;
                        warnToast = Toast.makeText(this, getString(warnToastMsg), Toast.LENGTH_SHORT);
                        warnToast.show();
                        break;
                    }
                }
            }
            message += (CommonUtils.isBlank(field.title) ? "" : "\n" + field.title + " : ");
            message += (CommonUtils.isBlank(value) ? "" :  (value + ((CommonUtils.isBlank(field.title)) ? " " : "")));
        }
        // Also blocks sending when every field is blank, since the message then stays empty.
        if (!CommonUtils.isBlank(message)) {
            Analytics tracker = Analytics.getInstance();
            tracker.logEvent(Analytics.EVENT_REQUEST_SUBMITTED);
            // A missing recipient becomes an empty mailto address, and a blank subject defaults to
            // "Request More Information".
            sendEmail((CommonUtils.isBlank(to) ? "" : to), (CommonUtils.isBlank(subject) ? "Request More Information" : subject), message);
            // Toggles the panel after sending, which closes it when it was opened with the header
            // button.
            toggleLayout();
        }
    }

    /**
     * Same setup as createSectionHeader with the calls in a different order. The title bar starts
     * hidden until buildRequestForm shows it.
     */
    private SectionHolder createTitledHeader(String title, View view, int id, LayoutInflater inflater, LinearLayout container) {
        int textColor       = Color.BLACK;
        int backgroundColor = -1;
        SectionHolder holder = new SectionHolder();
        holder.rootView = view;
        holder.titleView = holder.rootView.findViewById(R.id.list_expander_title_id);
        holder.titleView.setBackgroundColor(backgroundColor);
        TextView textView = (TextView) holder.titleView.findViewById(R.id.list_expander_title_text_id);
        textView.setTextColor(textColor);
        holder.rootView.findViewById(id).setVisibility(View.VISIBLE);
        textView.setText(title);
        textView.setOnClickListener(this);
        textView.setTag(R.id.list_parent_container_id, holder);
        holder.titleView.setTag(title);
        holder.titleView.setVisibility(View.GONE);

        return holder;
    }

    /**
     * Flips between a 30/70 split, with the request panel beside the main content, and a 0/1 split
     * that hides the panel. sectionsExpanded records which split is current.
     */
    void toggleLayout() {
        LinearLayout listLayout   = (LinearLayout)findViewById(R.id.section_request_id);
        LinearLayout detailLayout = (LinearLayout)findViewById(R.id.section_main_id);
        LinearLayout.LayoutParams listParams, detailParams;
        if (!sectionsExpanded){
            listParams   = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f);
            detailParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.7f);
            sectionsExpanded = true;
        } else {
            listParams   = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            detailParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            sectionsExpanded = false;
        }
        listLayout.setLayoutParams(listParams);
        detailLayout.setLayoutParams(detailParams);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The screen finishes on dialog dismissal only in the non-compact layout.
        if (!shouldUseCompactLayout()) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.header_button_left_id: {
                this.finish();
                break;
            }
            case R.id.header_button_right_id: {
               toggleLayout();
               break;
            }
            case R.id.button_id: {
                // requestViews is null when the config has no request items, so the submit button
                // then does nothing.
                if (requestViews != null) {
                    submitRequest(
                            requestViews,
                            (requestInfo == null) ? null : requestInfo.getString("email"),
                            (requestInfo == null) ? null : requestInfo.getString("subject")
                    );
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = null;
        // Grid cells carry news_container_id from getView, so only team taps reach the detail
        // branch.
        switch(view.getId()) {
            case android.R.id.text1: {
                break;
            }
            case R.id.news_container_id: {
                Analytics tracker = Analytics.getInstance();
                tracker.logEvent(Analytics.EVENT_TEAM_SELECTED);
                // The chosen entry is passed to the detail screen through a static field, not the
                // intent. The flags reuse an existing detail instance at the top of the stack
                // instead of stacking a new one.
                PushNotificationStateStore.currentFeedEntry = (FeedEntry) view.getTag();
                intent = new Intent(this, AdmissionsTeamDetailScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", bannerTitle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
        }
    }
}
