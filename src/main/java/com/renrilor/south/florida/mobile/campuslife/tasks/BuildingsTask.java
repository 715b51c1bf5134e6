/*
 * Loads the campus and building directory as a vCard from the configured buildings URL and groups
 * the buildings by campus location. loadBuildings validates and fetches the URL, then calls
 * storeCampuses before indexBuildings. The order matters, because the per-location sets are keyed
 * by the campuses stored in the first step. The results live in the shared
 * PushNotificationStateStore.campuses list and buildingsByLocation map, and that map is returned
 * in every case, even when the fetch fails and its contents are unchanged.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.VCard;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.BuildingsConfig;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.KeyComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.KeyOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads building descriptions from the configured buildings URL asynchronously
 */
public class BuildingsTask extends ProgressTask {

    public BuildingsTask() {
    }

    /**
     * The context is not kept.
     */
    public BuildingsTask(Context context) {
    }

    /**
     * Group the buildings of a vcard by the location of their campus.
     *
     * @param vcard The VCard to process
     */
    private void indexBuildings(VCard vcard) {
        // A null vCard leaves both the campuses and the grouping untouched.
        if (vcard != null) {
            for (VCard.VCardEntry card : PushNotificationStateStore.campuses) {
                String location = card.getString("X-D-LOC");
                if (!CommonUtils.isBlank(location)) {
                    // Each campus location gets a fresh empty set, replacing any earlier one, so
                    // buildings from a previous load are dropped. A TreeSet also discards entries
                    // that its comparator ranks as equal.
                    TreeSet<VCard.VCardEntry> set = new TreeSet<>(new KeyOrderComparator());
                    PushNotificationStateStore.buildingsByLocation.put(location, set);
                }
            }

            for (VCard.VCardEntry card : vcard.getEntries()) {
                if ("BUILDING".equals(card.getRole())) {
                    String buildingLoc = card.getString("X-D-BLDG-LOC");
                    if (!CommonUtils.isBlank(buildingLoc)) {
                        // A building whose location matches no campus location is not stored
                        // anywhere.
                        TreeSet<VCard.VCardEntry> barney = PushNotificationStateStore.buildingsByLocation.get(buildingLoc);
                        if (barney != null) {
                            barney.add(card);
                        }
                    }
                }
            }
        }
    }

    public static boolean isValidUrl(String text) {
        if (CommonUtils.isBlank(text)) return false;
        Pattern p = Pattern.compile("\\b(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        return m.matches();
    }


    /**
     * Store the campuses
     *
     * @param vcard The vcard model
     */
    private void storeCampuses(VCard vcard) {
        if (vcard != null) {
            // Campus names seen so far; the first entry with a given name in KeyComparator order
            // is kept, and later ones are skipped.
            List<String> campusLocations = new ArrayList<String>();
            VCard.VCardEntry[] array = vcard.getEntries();
            PushNotificationStateStore.campuses.clear();
            // Sorting before the scan decides which duplicate campus wins and the order of the
            // campuses list.
            Arrays.sort(array, new KeyComparator());
            for (VCard.VCardEntry cardy : array) {
                if ("CAMPUS".equals(cardy.getRole())) {
                    if (!campusLocations.contains(cardy.getName())) {
                        campusLocations.add(cardy.getName());
                        PushNotificationStateStore.campuses.add(cardy);
                    }
                }
            }
        }
    }

    /**
     * Load a building list.
     *
     * @param params The params
     * @return The buildings grouped by campus location
     */
    protected Map<String, TreeSet<VCard.VCardEntry>> loadBuildings(Object... params) {
        String url = BuildingsConfig.getInstance().getString("buildingsUrl");
        if (!CommonUtils.isBlank(url)) {
            // An invalid URL returns the current map without making any request.
            if (!isValidUrl(url)) return PushNotificationStateStore.buildingsByLocation;
            url = url.trim();
            // Only spaces are escaped; the URL has already passed the pattern check above.
            url = url.replace(" ", "%20");
            Request request = new Request(url);
            request.setFollowRedirects(true);
            Response response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 3L);
            if (response != null) {
                if (!response.isError()) {
                    VCard model = VCard.wrap(response.getModel());
                    storeCampuses(model);
                    indexBuildings(model);
                } else {
                    // Failures are logged and reported as "error" progress, and the previous
                    // grouping is returned.
                    DateParser.error("Error: " + response.getRawBody() + "\nFrom: " + url);
                    reportProgress("error");
                }

            } else {
                DateParser.error("Timed out waiting for a response from the network.\nFrom: " + url);
                reportProgress("error");
            }
        }
        return PushNotificationStateStore.buildingsByLocation;
    }

    /**
     * Reload the buildings data
     */
    public void reload() {
        // Runs the fetch on the caller's thread and discards the returned map.
        loadBuildings();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBuildings(params);
    }
}
