package com.renrilor.south.florida.mobile.campuslife.tasks;

import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.VCard;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.IconResult;
import com.renrilor.south.florida.mobile.campuslife.common.MealTimes;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Loads the dining halls (a vCard list) into PushNotificationStateStore.courseList and returns
 * them sorted. Holds the meal-time rules the dining screens share.
 *
 * A hall lists its meals as "X-DH-BREAKFAST", "X-DH-LUNCH" and "X-DH-DINNER", each either plain
 * or in up to seven variants "X-DH-<meal>;OPTION=1" to ";OPTION=7". A meal value reads
 * "days;start;end[;note]", e.g. "MO,TU,WE;073000Z;100000Z". Times are HHmmss plus "Z"; "000000Z"
 * means no service and "240000Z" for both times means open all day. A meal with a note is
 * restricted.
 *
 * IconResult: column is the icon, row the state (0 open, 1 closed, 2 restricted), link the meal
 * times.
 */
public class DiningHallTask extends UrlFetchTask {

    private static final String[] MEALS = {"BREAKFAST", "LUNCH", "DINNER"};
    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    protected String url;

    public DiningHallTask(String url) {
        this.url = url;
    }

    /**
     * Returns an empty array when there is no url, no response or no vCard. In all three cases
     * courseList is left as it was; only a parsed list replaces it.
     */
    protected VCardEntry[] fetchMeals(Object... params) {
        if (CommonUtils.isBlank(url)) {
            return new VCardEntry[0];
        }

        Request request = new Request(url.trim());
        request.setFollowRedirects(true);
        Response response = fetchAnswer(request, url);
        if (response == null) {
            return new VCardEntry[0];
        }

        VCard card = VCard.wrap(response.getModel());
        if (card == null) {
            // an answer that is no hall list (a sign-in page, say) is a failed download too
            reportProgress("error");
            return new VCardEntry[0];
        }
        VCardEntry[] halls = card.getEntries();
        // The halls are sorted before they are stored, so courseList and the returned array hold
        // them in the same order.
        Arrays.sort(halls, new SortUtils.KeyComparator());

        // Clearing first makes the new list replace the old one rather than being appended to it.
        PushNotificationStateStore.courseList.clear();
        PushNotificationStateStore.courseList.addAll(Arrays.asList(halls));
        return halls;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchMeals(params);
    }

    /**
     * The two-letter code of the day dayOffset days from today.
     */
    private static String dayCode(int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives an index
        // from 0 to 6 into DAY_CODES. Calendar.add rolls over weeks and years, so negative or
        // large offsets also work.
        return DAY_CODES[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    private static boolean servesOn(String value, String code) {
        if (CommonUtils.isBlank(value)) {
            return false;
        }
        // Only the first field, the days, is checked. A value with no ';' is read as days alone.
        String days = value.split(";")[0];
        for (String day : days.split(",")) {
            if (day.trim().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key under which hall lists meal (e.g. "X-DH-LUNCH") for the day dayOffset days from
     * today: the first ";OPTION=n" variant whose days include that day, else the plain key when it
     * does. Null when the meal is not served that day.
     */
    public static String findMealOptionKey(String key, VCardEntry hall, int dayOffset) {
        if (hall == null || CommonUtils.isBlank(key)) {
            return null;
        }
        String code = dayCode(dayOffset);
        // Variants are tried from 1 to 7 before the plain key, so a matching variant wins even
        // when the plain key also serves that day.
        for (int option = 1; option <= 7; option++) {
            String optionKey = key + ";OPTION=" + option;
            if (servesOn(hall.getString(optionKey), code)) {
                return optionKey;
            }
        }
        return servesOn(hall.getString(key), code) ? key : null;
    }

    /**
     * Splits a meal value "days;start;end[;note]"; missing parts stay null.
     */
    public static MealTimes parseMealString(String value) {
        MealTimes times = new MealTimes();
        if (value != null) {
            String[] tokens = value.split(";");
            // Token 0 holds the days and is not stored here.
            if (tokens.length > 1) times.startTime = tokens[1].trim();
            if (tokens.length > 2) times.endTime = tokens[2].trim();
            if (tokens.length > 3) times.note = tokens[3].trim();
        }
        return times;
    }

    /**
     * A meal time "HHmmssZ" as millis after midnight (a wall-clock time, see DayBounds). A value
     * that cannot be read gives 0.
     */
    public static long parseTime(String time) {
        if (time == null) {
            return 0L;
        }
        String digits = time.replace("Z", "").trim();
        // "073000Z" gives digits "073000", which is (7*60 + 30)*60*1000 = 27,000,000 ms. Seconds
        // are optional, so "0730" gives the same value.
        if (digits.length() < 4) {
            return 0L;
        }
        try {
            int hours = Integer.parseInt(digits.substring(0, 2));
            int minutes = Integer.parseInt(digits.substring(2, 4));
            int seconds = digits.length() >= 6 ? Integer.parseInt(digits.substring(4, 6)) : 0;
            return ((hours * 60L + minutes) * 60L + seconds) * 1000L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The state of one meal: closed when it has no times, or (today) when the current time is
     * outside them; otherwise restricted when it has a note and open when not. On other days a
     * served meal counts as open or restricted.
     */
    public static IconResult createMealEntry(String from, String to, String note, int dayOffset) {
        // "000000Z" on either side means no service. It is checked before the all-day case, so it
        // always gives closed.
        if (CommonUtils.isBlank(from) || CommonUtils.isBlank(to) || from.equals("000000Z") || to.equals("000000Z")) {
            return new IconResult(R.drawable.icon_closed, 1);
        }

        boolean allDay = from.equals("240000Z") && to.equals("240000Z");
        boolean serving = true;
        // Only today is compared with the clock. A meal served on another day counts as serving
        // whatever its times.
        if (dayOffset == 0 && !allDay) {
            Calendar now = Calendar.getInstance();
            long nowOfDay = ((now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)) * 60L
                    + now.get(Calendar.SECOND)) * 1000L;
            long start = parseTime(from);
            long end = parseTime(to);
            // a meal that ends after midnight wraps around
            serving = (start <= end) ? (nowOfDay >= start && nowOfDay < end) : (nowOfDay >= start || nowOfDay < end);
        }

        if (!serving) {
            return new IconResult(R.drawable.icon_closed, 1);
        }
        return CommonUtils.isBlank(note) ? new IconResult(R.drawable.icon_open, 0) : new IconResult(R.drawable.icon_restricted, 2);
    }

    /**
     * The state of meal for hall on the day; null when the meal is not served that day.
     */
    private static IconResult mealState(VCardEntry hall, String meal, int dayOffset) {
        String key = findMealOptionKey("X-DH-" + meal, hall, dayOffset);
        if (key == null) {
            return null;
        }
        MealTimes times = parseMealString(hall.getString(key));
        IconResult result = createMealEntry(times.startTime, times.endTime, times.note, dayOffset);
        // The parsed times travel with the state so callers can show them.
        result.link = times;
        return result;
    }

    /**
     * The first meal of the day that is open or restricted, or null.
     */
    public static IconResult findCurrentMeal(VCardEntry hall, int dayOffset) {
        for (String meal : MEALS) {
            IconResult result = mealState(hall, meal, dayOffset);
            // Closed is recognised by its icon in column, not by the row state.
            if (result != null && result.column != R.drawable.icon_closed) {
                return result;
            }
        }
        return null;
    }

    /**
     * An open meal of the day, else a restricted one, else null.
     */
    public static IconResult findOpenMeal(VCardEntry hall, int dayOffset) {
        IconResult restricted = null;
        // Meals are scanned in MEALS order. The earliest open meal is returned at once; otherwise
        // the earliest restricted meal seen is returned.
        for (String meal : MEALS) {
            IconResult result = mealState(hall, meal, dayOffset);
            if (result == null) {
                continue;
            }
            if (result.column == R.drawable.icon_open) {
                return result;
            }
            if (restricted == null && result.column == R.drawable.icon_restricted) {
                restricted = result;
            }
        }
        return restricted;
    }

    /**
     * The first restricted meal of the day, or null.
     */
    public static IconResult findRestrictedMeal(VCardEntry hall, int dayOffset) {
        for (String meal : MEALS) {
            IconResult result = mealState(hall, meal, dayOffset);
            if (result != null && result.column == R.drawable.icon_restricted) {
                return result;
            }
        }
        return null;
    }
}
