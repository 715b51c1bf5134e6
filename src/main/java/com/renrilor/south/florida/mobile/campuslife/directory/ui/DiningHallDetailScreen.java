/*
 * Shows the detail page for the dining hall stored in
 * PushNotificationStateStore.selectedDiningHall: its name, building and campus, meal times for one
 * chosen day, a photo, phone numbers, emails, addresses and a description. onCreate reads the day
 * offset and a day count from the launching intent, then fills each section in turn, and each
 * section stays hidden unless its data is present. The prev and next buttons change dayOffset, and
 * that value drives both the date label and the meal lookups. All taps come to onClick, which
 * picks its action by view id and, for list rows, by the row's tag. Launches from this screen go
 * through the overridden startActivity, and permission results reach PhoneCaller through the event
 * bus.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.Addresses.Address2;
import com.c.a.courses.EmailList;
import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.PhoneNumbers.PhoneNumber;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.MealTimes;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.common.util.EmailIntentHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.PhoneCaller;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiningHallTask;

import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that renders one dining hall entry and handles every click on its own rows and header
 * buttons.
 */
public class DiningHallDetailScreen extends AbstractScreen implements View.OnClickListener {
    private TextView dateTitle;
    private ImageView nextButton;
    private ImageView prevButton;
    /**
     * The dining hall being shown, copied from selectedDiningHall in onCreate; every populate
     * method reads from it.
     */
    private VCardEntry details;
    /**
     * The last meal row built with a URL and an open or restricted icon, or null; onResume gives
     * it focus and touchListener clears its touch-mode focusability.
     */
    private View focusedRow;
    /**
     * Read from the intent and passed to updateNavButtons as the number of selectable days; left
     * at -1, both arrows stay disabled.
     */
    private int mapType = -1;
    /**
     * Days from today, 0 being today; it selects the date label, the meal keys and the "&d=" value
     * that formatUrl appends.
     */
    private int dayOffset = 0;
    private PhoneCaller permissions;
    private EmailIntentHelper mailer;
    /**
     * A view that is focusable in touch mode takes its first tap as focus rather than as a click,
     * so the first press or move on a meal row drops that mode to let the tap reach onClick.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Action values 0 and 2 are MotionEvent.ACTION_DOWN and ACTION_MOVE.
            if (event.getAction() == 0 || 2 == event.getAction()) {
                if (v.getId() != R.id.list_item_5_id) return false;
                if (focusedRow != null) {
                    focusedRow.setFocusableInTouchMode(false);
                }
            }
            // Returning false leaves the event unconsumed, so the row's normal press and click
            // handling still runs.
            return false;
        }
    };

    /**
     * Sets the arrows from the offset and the day count. With size 3: offset 0 enables next only,
     * offset 1 enables both, offset 2 enables prev only. A size below 2 disables both. The first
     * branch returns early, and the last line disables prev on the two paths that reach it.
     */
    private void updateNavButtons(int dayOffset, int size) {
        if (size >= 2) {
            if (dayOffset == size - 1) {
                nextButton.setEnabled(false);
                prevButton.setEnabled(true);
                return;
            } else if (dayOffset != 0) {
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
                return;
            } else {
                nextButton.setEnabled(true);
            }
        } else {
            nextButton.setEnabled(false);
        }
        prevButton.setEnabled(false);
    }

    /**
     * The header text is tinted with the banner text color.
     */
    private void showSectionHeader(View divider, String label) {
        // Each section header stays hidden until a populate method finds data for it and calls
        // this.
        TextView textView = (TextView) divider.findViewById(R.id.detail_header_text_id);
        textView.setText(label);
        textView.setTextColor(Style.getBannerTextColor(this));
        divider.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the day as the full weekday name followed by a two-digit month and day, separated by
     * a slash.
     */
    private void setDateLabel(TextView dateTitle, Long date) {
        dateTitle.setText(DateFormat.format("EEEE MM/dd", date.longValue()));
        dateTitle.setTextColor(Style.getTextBannerColor(this));
    }

    /**
     * Adds one row for a meal, or nothing. DiningHallTask resolves the real property key for
     * "X-DH-" plus the prefix on the selected day. Then the meal string is parsed into start, end
     * and note. A blank key, a blank time, or either time equal to "000000Z" skips the row.
     */
    private void addMealRows(String prefix, LinearLayout container, String customLabel) {
        String key = "X-DH-" + prefix;
        key = DiningHallTask.findMealOptionKey(key, details, dayOffset);
        if (CommonUtils.isBlank(key)) return;
        MealTimes result = DiningHallTask.parseMealString(details.parseData(key));
        String fromString = result.startTime;
        String toString = result.endTime;
        if (CommonUtils.isBlank(fromString) ||
                CommonUtils.isBlank(toString) ||
                fromString.equals("000000Z") ||
                toString.equals("000000Z")) return;
        LayoutInflater inflater = getLayoutInflater();
        View mealRow = inflater.inflate(R.layout.widget_list_item_5, null);
        TextView text1View = (TextView) mealRow.findViewById(R.id.list_item_5_text1_id);
        String label = CommonUtils.isBlank(customLabel) ? prefix : customLabel;
        text1View.setText(label);
        TextView text2View = (TextView) mealRow.findViewById(R.id.list_item_5_text2_id);
        // Only when both the start and the end are "240000Z" is the range replaced by the fixed
        // text.
        if (fromString.equals("240000Z") && toString.equals("240000Z")) {
            text2View.setText("Open 24 Hours");
        } else {
            String fromTime = DayBounds.formatTime(DiningHallTask.parseTime(fromString));
            String toTime = DayBounds.formatTime(DiningHallTask.parseTime(toString));
            text2View.setText(fromTime + " - " + toTime);
        }
        String note = result.note;
        ImageView imageView = (ImageView) mealRow.findViewById(R.id.list_item_5_image_id);
        // The icon resource comes from the meal entry that DiningHallTask builds for these times
        // on this day, and the same id is compared below.
        int iconId = DiningHallTask.createMealEntry(fromString, toString, note, dayOffset).column;
        imageView.setImageResource(iconId);
        if (!CommonUtils.isBlank(note)) {
            TextView text3View = (TextView) mealRow.findViewById(R.id.list_item_5_text3_id);
            text3View.setText(note);
        }
        // A meal-specific URL property such as "X-DH-LUNCH-URL" wins, and the entry's general
        // "URL" is the fallback. The URL is stored as the row's tag for onClick.
        String urlStr = details.parseData("X-DH-" + prefix + "-URL");
        if (CommonUtils.isBlank(urlStr)) {
            urlStr = details.parseData("URL");
        }
        if (!CommonUtils.isBlank(urlStr)) {
            mealRow.findViewById(R.id.list_item_5_id)
                    .setTag(urlStr);
            mealRow.findViewById(R.id.list_item_5_id)
                    .setOnClickListener(this);
            // Because populateMenu adds breakfast, lunch and dinner in that order, the last
            // qualifying row becomes focusedRow.
            if (iconId == R.drawable.icon_open ||
                    iconId == R.drawable.icon_restricted) {
                focusedRow = mealRow.findViewById(R.id.list_item_5_id);
                focusedRow.setFocusableInTouchMode(true);
                focusedRow
                        .setOnTouchListener(touchListener);
            }
        } else {
            // Rows without a URL are made inert and lose their pressed background, so they look
            // like plain text.
            mealRow.findViewById(R.id.list_item_5_id)
                    .setClickable(false);
            mealRow.findViewById(R.id.list_item_5_id)
                    .setFocusable(false);
            mealRow.findViewById(R.id.list_item_5_id)
                    .setBackgroundColor(Color.TRANSPARENT);
        }
        // The menu container is shown as soon as one row is added; populateMenu hides it again
        // when none are added.
        View v = findViewById(R.id.dining_detail_menu_container_id);
        v.setVisibility(View.VISIBLE);
        container.addView(mealRow);
    }

    /**
     * Looks up the set of building entries filed under the given location and returns the first
     * whose "X-D-BLDG-ID" equals buildingId. It returns null when the map is empty, the location
     * has no set, or nothing matches, and entries with a blank id are skipped.
     */
    private VCardEntry findBuilding(String buildingId, String location) {
        if (PushNotificationStateStore.buildingsByLocation.size() > 0) {
            TreeSet souBuilding = PushNotificationStateStore.buildingsByLocation.get(location);
            if (souBuilding != null) {
                VCardEntry[] building = (VCardEntry[]) souBuilding.toArray(new VCardEntry[0]);
                for (int i = 0; i < building.length; i++) {
                    String b = building[i].parseData("X-D-BLDG-ID");
                    if (!CommonUtils.isBlank(b) && b.equals(buildingId)) {
                        return building[i];
                    }
                }
            }
        }
        return null;
    }

    // Lowercases the scheme (or prefixes http://) and appends the selected day as "&d="
    // unless X-URL-ADD-DATE is set to something other than "true".
    private String formatUrl(String url) {
        // The date switch is read before the null check, so it is looked up even when no URL is
        // passed.
        String urlStr = details.parseData("X-URL-ADD-DATE");
        if (url == null) {
            return url;
        }
        int index = url.indexOf(':');
        String protocol = "http";
        if (index > 0) {
            protocol = url.substring(0, index);
            url = url.replaceFirst(protocol, protocol.toLowerCase());
        } else {
            url = protocol + "://" + url;
        }
        if (CommonUtils.isBlank(urlStr) || urlStr.equalsIgnoreCase("true")) {
            long t = DayBounds.startOfDayFromNow(dayOffset);
            // The date is percent-encoded, so its slashes are sent as %2F in the appended value.
            String date = DateFormat.format("MM/dd/yyyy", t).toString();
            url = url + "&d=" + Uri.encode(date);
        }
        return url;
    }

    /**
     * Called after dayOffset changes; it refreshes the date label, then rebuilds the meal rows for
     * the new day.
     */
    private void updateDate() {
        Long l = DayBounds.startOfDayFromNow(dayOffset);
        setDateLabel(dateTitle, l);
        populateMenu();
    }

    /**
     * Tints the arrow icons to match their enabled state, so it has to run after updateNavButtons.
     * The disabled tint is the third disabled-gradient color when there are more than two such
     * colors, otherwise the disabled text color. A LightingColorFilter with an add of 0 multiplies
     * each channel by the given color.
     */
    private void updateNavIcons() {
        int overflowColor = Style.getActionbarOverflowColor(this);
        int[] colors = Style.getButtonDisabledGradientColors(this);
        LightingColorFilter disabled;
        if (colors != null && colors.length > 2) {
            disabled = new LightingColorFilter(colors[2], 0);
        } else {
            disabled = new LightingColorFilter(Style.getTextButtonDisabledColor(this), 0);
        }
        LightingColorFilter enabled = new LightingColorFilter(overflowColor, 0);
        Drawable drawablePrev = getResources().getDrawable(R.drawable.icon_action_prev);
        Drawable drawableNext = getResources().getDrawable(R.drawable.icon_action_next);
        if (prevButton.isEnabled()) {
            drawablePrev.setColorFilter(enabled);
        } else {
            drawablePrev.setColorFilter(disabled);
        }
        if (nextButton.isEnabled()) {
            drawableNext.setColorFilter(enabled);
        } else {
            drawableNext.setColorFilter(disabled);
        }
        prevButton.setImageDrawable(drawablePrev);
        nextButton.setImageDrawable(drawableNext);
    }

    /**
     * Chooses the display name from getName, falling back to the formatted name when the first is
     * blank. Building and campus lines are hidden when their properties are blank, and the map
     * button is hidden unless DiningHallScreen reports a buildings URL.
     */
    private void populateTitle() {
        String name = details.getName();
        if (CommonUtils.isBlank(name)) {
            if (!CommonUtils.isBlank(details.getFormattedName())) {
                name = details.getFormattedName();
            }
        }
        // Semicolon-separated names are reordered as part 1, part 2, part 0. For example, "A;B;C"
        // gives "B C A", "A;B" gives "B A", and "A;" splits to just "A".
        if (name.contains(";")) {
            String nameParts[] = name.split(";");
            if (nameParts.length > 0) {
                if (nameParts[0] != null) {
                    name = nameParts[0];
                }
            }
            if (nameParts.length > 1) {
                if (nameParts[1] != null) {
                    if (nameParts.length > 2) {
                        if (nameParts[2] != null) {
                            name = nameParts[2] + ' ' + name;
                        }
                    }
                    name = nameParts[1] + ' ' + name;
                }
            }
        }

        if (!CommonUtils.isBlank(name)) {
            ((TextView) findViewById(R.id.dining_detail_name_id)).setText(name);
        }

        String building = details.parseData("X-D-BLDG-NAME");
        if (!CommonUtils.isBlank(building)) {
            ((TextView) findViewById(R.id.dining_detail_building_id)).setText(building);
        } else {
            findViewById(R.id.dining_detail_building_id).setVisibility(View.GONE);
        }

        String campus = details.parseData("X-D-CATEGORY-NAME");
        if (!CommonUtils.isBlank(campus)) {
            ((TextView) findViewById(R.id.dining_detail_campus_id)).setText(campus);
        } else {
            findViewById(R.id.dining_detail_campus_id).setVisibility(View.GONE);
        }

        View buttonMapId = findViewById(R.id.dining_detail_map_button_id);
        buttonMapId.setOnClickListener(this);
        buttonMapId.setContentDescription(getString(R.string.talkback_map_button_string));
        if (!DiningHallScreen.hasBuildingsUrl()) {
            buttonMapId.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the old rows and focusedRow first, so changing days never keeps a row from a previous
     * day. Each meal uses its "-LABEL" property as the row title when that property is set.
     */
    private void populateMenu() {
        LinearLayout container = (LinearLayout) findViewById(R.id.dining_detail_menu_list_container_id);
        container.removeAllViews();
        focusedRow = null;
        String breakfastLabel = details.parseData("X-DH-BREAKFAST-LABEL");
        String lunchLabel = details.parseData("X-DH-LUNCH-LABEL");
        String dinnerLabel = details.parseData("X-DH-DINNER-LABEL");
        addMealRows("BREAKFAST", container, breakfastLabel);
        addMealRows("LUNCH", container, lunchLabel);
        addMealRows("DINNER", container, dinnerLabel);
        // The "Menu" header appears only when at least one meal row survived the checks in
        // addMealRows; otherwise the header and container are hidden.
        if (container.getChildCount() > 0) {
            showSectionHeader(findViewById(R.id.dining_detail_menu_id), "Menu");
            return;
        }
        findViewById(R.id.dining_detail_menu_id).setVisibility(View.GONE);
        findViewById(R.id.dining_detail_menu_container_id).setVisibility(View.GONE);
    }

    /**
     * The entry's note becomes the description section, and the section stays hidden when the note
     * is blank.
     */
    private void populateDescription() {
        String description = details.getNote();
        if (!CommonUtils.isBlank(description)) {
            showSectionHeader(findViewById(R.id.dining_detail_description_id), "Description");
            TextView descriptionView = (TextView) findViewById(R.id.dining_detail_description_text_id);
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one row per phone number, tagged with its PhoneNumber object so onClick can tell
     * calls from emails by the tag's type.
     */
    private void populatePhones() {
        PhoneNumbers phones = details.getTelephones();
        if (phones != null) {
            PhoneNumber[] pa = phones.getPhoneNumbers();
            // A non-empty array ensures the loop sets lastRow, whose separator is then hidden so
            // no divider trails the final row.
            if (pa.length > 0) {
                LinearLayout container = (LinearLayout) findViewById(R.id.dining_detail_phone_container_id);
                showSectionHeader(findViewById(R.id.dining_detail_phone_id), "Phone");
                View lastRow = null;
                for (PhoneNumber p : pa) {
                    lastRow = getLayoutInflater().inflate(R.layout.widget_list_item_horizontal, null);
                    TextView header1 = (TextView) lastRow.findViewById(R.id.list_item_horizontal_text1_id);
                    header1.setText("Phone");
                    String phone = p.getValue();
                    TextView header2 = (TextView) lastRow.findViewById(R.id.list_item_horizontal_text2_id);
                    header2.setText(phone);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setOnClickListener(this);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setTag(p);
                    container.addView(lastRow);
                }
                lastRow.findViewById(R.id.list_item_horizontal_separator_id).setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same layout as the phone section, but each row is tagged with its EmailEntry so onClick
     * composes a mail.
     */
    private void populateEmails() {
        EmailList emails = details.getEmails();
        if (emails != null) {
            EmailList.EmailEntry[] ea = emails.getEmailEntries();
            if (ea.length > 0) {
                LinearLayout container = (LinearLayout) findViewById(R.id.dining_detail_email_container_id);
                showSectionHeader(findViewById(R.id.dining_detail_email_id), "Email");
                View lastRow = null;
                for (EmailList.EmailEntry ex2 : ea) {
                    lastRow = getLayoutInflater().inflate(R.layout.widget_list_item_horizontal, null);
                    TextView header1 = (TextView) lastRow.findViewById(R.id.list_item_horizontal_text1_id);
                    header1.setText("Email");
                    String email = ex2.getValue();
                    TextView header2 = (TextView) lastRow.findViewById(R.id.list_item_horizontal_text2_id);
                    header2.setText(email);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setOnClickListener(this);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setTag(ex2);
                    container.addView(lastRow);
                }
                lastRow.findViewById(R.id.list_item_horizontal_separator_id).setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the photo in order: the matching building entry's "PHOTO;VALUE=uri" from
     * sortedCourseSet, matched on the selected hall's building id, then the hall's own photo, then
     * the bundled restaurant icon. A URI is loaded through ScaledImageLoadTask into the header
     * image.
     */
    private void loadImage() {
        ImageView imageView = (ImageView) findViewById(R.id.dining_detail_image_id);

        VCardEntry[] entries = PushNotificationStateStore.sortedCourseSet.toArray(new VCardEntry[0]);
        VCardEntry temp = null;
        for (int i = 0; i < entries.length; i++) {
            String building = entries[i].parseData("X-D-BLDG-ID");
            if (building != null && building.equals(PushNotificationStateStore.selectedDiningHall.parseData("X-D-BLDG-ID"))) {
                temp = entries[i];
                break;
            }
        }
        String buildingImage;
        AbstractScreen.ScaledImageLoadTask loadTask;
        if (temp != null) {
            buildingImage = temp.parseData("PHOTO;VALUE=uri");
        } else {
            buildingImage = null;
        }
        if (!CommonUtils.isBlank(buildingImage)) {
            loadTask = new AbstractScreen.ScaledImageLoadTask(this, buildingImage, imageView, false, false);
        } else {
            final String image = details.parseData("PHOTO;VALUE=uri");
            if (CommonUtils.isBlank(image)) {
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_restaurant));
                return;
            }
            loadTask = new AbstractScreen.ScaledImageLoadTask(this, image, imageView, false, false);
        }
        loadTask.execute();
    }

    /**
     * Uses the entry's own addresses, or failing that the addresses of the building found by its
     * "X-D-BLDG-ID" under its "X-D-BLDG-LOC".
     */
    private void populateAddresses() {
        Addresses location = details.getAddresses();
        if (location == null) {
            String buildingId = details.parseData("X-D-BLDG-ID");
            String buildingLoc = details.parseData("X-D-BLDG-LOC");
            VCardEntry building = findBuilding(buildingId, buildingLoc);
            if (building != null) {
                location = building.getAddresses();
            }
        }
        if (location != null) {
            final Address2[] aa = location.getAddresses();
            if (aa.length > 0) {
                final String buildingName = details.parseData("X-D-BLDG-NAME");
                final String campusName = details.parseData("X-D-CATEGORY-NAME");
                LinearLayout container = (LinearLayout) findViewById(R.id.dining_detail_location_container_id);
                showSectionHeader(findViewById(R.id.dining_detail_location_id), "Address");
                View lastRow = null;
                // Each row shows the building name, the address with doubled newlines collapsed,
                // and the campus in parentheses. For example, building "B", address "L1\n\nL2" and
                // campus "C" give "B\nL1\nL2 (C)". A blank address falls back to "B\n (C)". With
                // no building name either, the row is not added.
                for (Address2 a : aa) {
                    lastRow = getLayoutInflater().inflate(R.layout.widget_list_item_horizontal, null);
                    lastRow.findViewById(R.id.list_item_horizontal_text1_id).setVisibility(View.GONE);
                    TextView header2 = (TextView) lastRow.findViewById(R.id.list_item_horizontal_text2_id);
                    String address = a.getFormattedAddress();
                    if (CommonUtils.isBlank(address)) {
                        if (!CommonUtils.isBlank(buildingName)) {
                            StringBuilder buf = new StringBuilder();
                            buf.append(buildingName).append('\n');
                            buf.append(CommonUtils.isBlank(campusName) ? "" : " (" + campusName + ")");
                            header2.setText(buf.toString());
                        } else {
                            continue;
                        }
                    } else {
                        StringBuilder buf = new StringBuilder();
                        buf.append(CommonUtils.isBlank(buildingName) ? "" : buildingName + '\n');
                        buf.append(address.replaceAll("\n\n", "\n"));
                        buf.append(CommonUtils.isBlank(campusName) ? "" : " (" + campusName + ")");
                        header2.setText(buf.toString());
                    }
                    // Address rows are display-only: not focusable, not clickable, no pressed
                    // background.
                    lastRow.findViewById(R.id.list_item_horizontal_id).setFocusable(false);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setClickable(false);
                    lastRow.findViewById(R.id.list_item_horizontal_id).setBackgroundColor(Color.TRANSPARENT);
                    container.addView(lastRow);
                }
                lastRow.findViewById(R.id.list_item_horizontal_separator_id).setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; list rows carry their payload (a URL string, EmailEntry
     * or PhoneNumber) in their tag.
     */
    @Override
    public void onClick(View v) {
        Analytics analytics;
        Intent intent;
        switch (v.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                return;
            case R.id.dining_detail_date_navigator_next_button_id:
            case R.id.dining_detail_date_navigator_prev_button_id:
                // The offset moves one day. Buttons are updated before icons because
                // updateNavIcons reads their enabled state, and the date and menu are then rebuilt
                // for the new day.
                dayOffset += v.getId() == R.id.dining_detail_date_navigator_next_button_id ? 1 : -1;
                updateNavButtons(dayOffset, mapType);
                updateNavIcons();
                updateDate();
                return;
            case R.id.header_button_right_id:
                // The header's right button holds a URL in its tag; after formatUrl it opens as a
                // generic ACTION_VIEW intent.
                String url = (String) v.getTag();
                url = formatUrl(url);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return;
            case R.id.dining_detail_map_button_id:
                // The building is found in sortedCourseSet by building ID. Its "N" property is
                // overwritten with this entry's name before it is handed to the map screen through
                // selectedBuilding.
                VCardEntry building = null;
                TreeSet buildings = PushNotificationStateStore.sortedCourseSet;
                VCardEntry[] sb = (VCardEntry[]) buildings.toArray(new VCardEntry[0]);
                for (int i = 0; i < sb.length; i++) {
                    String b = sb[i].parseData("X-D-BLDG-ID");
                    if (b != null && b.equals(details.parseData("X-D-BLDG-ID"))) {
                        building = sb[i];
                        building.setString("N", details.getName());
                        break;
                    }
                }
                // When no building matches, the click does nothing; otherwise selectedBuilding
                // carries the entry to MapsScreen.
                if (building != null) {
                    PushNotificationStateStore.selectedBuilding = building;
                    intent = new Intent(this, MapsScreen.class);
                    intent.putExtra("com.dub.app.map_type", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    analytics = Analytics.getInstance();
                    analytics.trackEvent(Analytics.MAP_SCREEN);
                    return;
                } else {
                    return;
                }
            case R.id.list_item_5_id:
                // Meal rows hold their URL in the tag, set in addMealRows. The formatted URL, with
                // the day appended, opens in WebScreen with back and detail banner labels.
                url = (String) v.getTag();
                if (url != null) {
                    url = formatUrl(url);
                    intent = new Intent(this, WebScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.putExtra("com.dub.app.web_url", url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    analytics = Analytics.getInstance();
                    analytics.trackEvent(Analytics.WEB_SCREEN);
                    return;
                } else {
                    return;
                }
            case R.id.list_item_horizontal_id:
                // The tag's type decides the action, and a number is dialed only when PhoneCaller
                // accepts it as phone-like.
                Object tag = v.getTag();
                if (tag instanceof EmailList.EmailEntry) {
                    String email = ((EmailList.EmailEntry) tag).getValue();
                    mailer.sendEmail("mailto:" + email);
                    return;
                } else if (tag instanceof PhoneNumber) {
                    String phone = ((PhoneNumber) tag).getValue();
                    if (permissions.isPhoneLike(phone)) {
                        permissions.callNumber(phone);
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PhoneCaller is registered on the event bus before the null check; finishing from
        // onCreate still leads to onDestroy, which unregisters it.
        permissions = new PhoneCaller(this);
        mailer = new EmailIntentHelper(this);
        EventBusHelper.registerEventBus(permissions);
        // Without a selected dining hall there is nothing to show, so the screen closes before any
        // layout is set.
        if (PushNotificationStateStore.selectedDiningHall == null) {
            finish();
            return;
        }
        details = PushNotificationStateStore.selectedDiningHall;
        setContentView(R.layout.screen_dining_hall_detail);
        Intent intent = getIntent();
        // Extras fall back to the field defaults, which are offset 0 and a day count of -1.
        dayOffset = intent.getIntExtra("com.dub.app.index", dayOffset);
        mapType = intent.getIntExtra("com.dub.app.map_type", mapType);
        this.focusedRow = null;
        dateTitle = (TextView) findViewById(R.id.dining_detail_date_title_id);
        prevButton = (ImageView) findViewById(R.id.dining_detail_date_navigator_prev_button_id);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.dining_detail_date_navigator_next_button_id);
        nextButton.setOnClickListener(this);
        // The buttons must be looked up before this call, and icons are tinted after their enabled
        // state is set.
        updateNavButtons(dayOffset, mapType);
        updateNavIcons();
        setDateLabel(dateTitle, Long.valueOf(DayBounds.startOfDayFromNow(dayOffset)));
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        setupActionHeader((title == null ? getString(R.string.student_dining) : title), getString(R.string.back), this);
        // Sections are filled once here; only the date label and menu are rebuilt later when the
        // day changes.
        populateTitle();
        populateMenu();
        loadImage();
        populatePhones();
        populateEmails();
        populateAddresses();
        populateDescription();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregisterEventBus(permissions);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds permissionResultEvent) {
        IntentHelper.unregisterActivity(this);
        onRequestPermissionsResult(permissionResultEvent.index, new String[0], permissionResultEvent.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        this.permissions.onPermissionsGranted(new IndexedIds(requestCode, results));
    }

    /**
     * Restores focus to the qualifying meal row and turns touch-mode focusability back on after
     * touchListener cleared it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (focusedRow != null) {
            focusedRow.setFocusableInTouchMode(true);
            focusedRow.requestFocus();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
