/*
 * Stands in for the campus platform's people directory (the DirectoryModule url): a search of
 * one audience at "<url>/audience/<key>/?q=<text>&s=<offset>&n=<count>", answered with the people
 * whose name holds every word of the text (case-insensitive; an empty text finds everyone), from
 * the offset s (1 is the first match, as the app counts its pages: 1, 51, 101; the 0 of a new search
 * starts there too) and at most n of them, with the count of all matches; and a
 * person's profile at "<url>/user/<userName>/profile[?category=<key>]", looked up in that
 * audience, or in every audience when no category is given. The people of an audience <key> come
 * from data/directory/audience/<key>.json (a JSON array of profile entries).
 */
package campusserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectoryRoute implements CampusServer.Route {

    /** The audiences by key, each person as its profile entry. */
    private final Map<String, List<JsonObject>> audiences = new LinkedHashMap<>();

    public DirectoryRoute(File dataDir) {
        File[] files = new File(dataDir, "directory/audience").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            List<JsonObject> people = new ArrayList<>();
            try {
                for (JsonElement person : CampusServer.readJson(file).getAsJsonArray()) {
                    people.add(person.getAsJsonObject());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            audiences.put(file.getName().substring(0, file.getName().length() - ".json".length()), people);
        }
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) {
        String path = request.path.substring(request.path.indexOf('/', 1));
        if (path.startsWith("/audience/")) {
            return search(path.substring("/audience/".length()).replace("/", ""), request);
        }
        if (path.startsWith("/user/") && path.endsWith("/profile")) {
            return profile(path.substring("/user/".length(), path.length() - "/profile".length()),
                    request.param("category"));
        }
        return null;
    }

    private CampusServer.Answer search(String key, CampusServer.Request request) {
        List<JsonObject> people = audiences.get(key);
        if (people == null) {
            return new CampusServer.Answer(404, null);
        }
        String text = request.param("q") == null ? "" : request.param("q").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject person : people) {
            if (nameHolds(person, text)) {
                matches.add(person);
            }
        }
        int offset = Math.max(0, number(request.param("s"), 1) - 1);
        int count = Math.max(0, number(request.param("n"), matches.size()));
        JsonArray page = new JsonArray();
        for (int i = offset; i < matches.size() && i < offset + count; i++) {
            page.add(matches.get(i));
        }
        JsonObject results = new JsonObject();
        results.addProperty("totalResults", String.valueOf(matches.size()));
        results.add("directoryResultsList", page);
        return CampusServer.Answer.ok(results.toString());
    }

    private CampusServer.Answer profile(String userName, String category) {
        for (Map.Entry<String, List<JsonObject>> audience : audiences.entrySet()) {
            if (category == null || category.isEmpty() || category.equals(audience.getKey())) {
                for (JsonObject person : audience.getValue()) {
                    if (userName.equalsIgnoreCase(person.get("userName").getAsString())) {
                        JsonObject profile = new JsonObject();
                        profile.add("entry", person);
                        return CampusServer.Answer.ok(profile.toString());
                    }
                }
            }
        }
        return new CampusServer.Answer(404, null);
    }

    /** Whether every word of the text is part of the person's display, first or last name. */
    private static boolean nameHolds(JsonObject person, String text) {
        StringBuilder name = new StringBuilder();
        for (String field : new String[] {"displayName", "firstName", "lastName"}) {
            if (person.has(field)) {
                name.append(person.get(field).getAsString()).append(' ');
            }
        }
        String names = name.toString().toLowerCase(Locale.ROOT);
        for (String word : text.split("\\s+")) {
            if (!names.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
