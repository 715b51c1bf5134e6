/*
 * Stands in for the campus platform's courses service (the CoursesModule url, data/courses): the
 * course list, where each section says whether the logged-in user teaches it (IsInstructor, from
 * the IsFaculty mark of the user in the section's roster, when the section has one), and each
 * section's threaded discussions (<url>/<section>/discussions2). A GET lists the section's threads,
 * or with ?threadId= that thread alone; a POST adds the JSON post it carries, with the logged-in
 * user as author: with a messageId a reply under that message, with a threadId a titled post in
 * that thread, else a new thread, and answers with the saved post and the platform's status table
 * ("Meta": responseCode 200, which the tablet's post handlers read). The threads start from the data
 * files and live in memory until the next reset. The other section files (announcements,
 * assignments, grades, roster) are left to the file server.
 */
package campusserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CoursesRoute implements CampusServer.Route {

    private final File dataDir;

    /** The threads of each section (by its path) that was asked for since the reset. */
    private final Map<String, JsonArray> threads = new HashMap<>();

    public CoursesRoute(File dataDir) {
        this.dataDir = new File(dataDir, "courses");
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) throws IOException {
        String[] parts = request.path.replaceAll("^/courses/?|/$", "").split("/");
        if (parts.length == 1 && parts[0].isEmpty() && "GET".equals(request.method)) {
            return CampusServer.Answer.ok(courseList(request.user).toString());
        }
        if (parts.length != 2 || !"discussions2".equals(parts[1])) {
            return null;
        }
        JsonArray sectionThreads = threads(parts[0]);
        JsonArray listed = new JsonArray();
        if ("POST".equals(request.method)) {
            JsonObject post = post(parts[0], sectionThreads, JsonParser.parseString(request.body).getAsJsonObject(),
                    request.user);
            if (post == null) {
                return new CampusServer.Answer(404, "{\"responseMessage\": \"No such thread or message\"}");
            }
            listed.add(post);
        } else if (request.param("threadId") != null) {
            JsonObject thread = find(sectionThreads, "threadId", request.param("threadId"));
            if (thread != null) {
                listed.add(thread);
            }
        } else {
            listed = sectionThreads;
        }
        JsonObject answer = new JsonObject();
        if ("POST".equals(request.method)) {
            JsonObject meta = new JsonObject();
            meta.addProperty("responseCode", "200");
            meta.addProperty("responseMessage", "Saved");
            answer.add("Meta", meta);
        }
        answer.add("Discussions", listed);
        return CampusServer.Answer.ok(answer.toString());
    }

    /** The course list file, each section marked taught or not by the user's roster entry. */
    private JsonObject courseList(String user) throws IOException {
        JsonObject list = CampusServer.readJson(new File(dataDir, "_index")).getAsJsonObject();
        for (JsonElement course : list.getAsJsonArray("CourseList")) {
            JsonObject member = member(string(course.getAsJsonObject(), "Path"), user);
            if (member != null) {
                course.getAsJsonObject().addProperty("IsInstructor", string(member, "IsFaculty"));
            }
        }
        return list;
    }

    /** The user's entry in the section's roster, or null. */
    private JsonObject member(String section, String user) throws IOException {
        File roster = new File(dataDir, section + "/roster");
        if (user == null || !roster.isFile()) {
            return null;
        }
        return find(CampusServer.readJson(roster).getAsJsonObject().getAsJsonArray("ClassRosterList"), "UserName", user);
    }

    private JsonArray threads(String section) throws IOException {
        if (!threads.containsKey(section)) {
            File file = new File(dataDir, section + "/discussions2");
            threads.put(section, file.isFile() ? CampusServer.readJson(file).getAsJsonObject().getAsJsonArray("Discussions")
                    : new JsonArray());
        }
        return threads.get(section);
    }

    /** Saves the post where its ids place it and returns it, or null when they name none. */
    private JsonObject post(String section, JsonArray sectionThreads, JsonObject sent, String user)
            throws IOException {
        String threadId = string(sent, "threadId");
        String messageId = string(sent, "messageId");
        JsonObject thread = threadId == null ? null : find(sectionThreads, "threadId", threadId);
        JsonObject parent = thread == null || messageId == null ? thread : findPost(thread, messageId);
        if (threadId != null && parent == null) {
            return null;
        }
        JsonObject member = member(section, user);
        String author = member == null ? user
                : string(member, "FirstName") + " " + string(member, "LastName");
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();

        JsonObject post = new JsonObject();
        post.addProperty("threadId", thread == null ? "t-" + id : threadId);
        if (thread != null) {
            post.addProperty("messageId", "m-" + id);
        }
        post.addProperty("title", string(sent, "title"));
        post.addProperty("author", author);
        post.addProperty("authorInitials", author == null ? null : author.replaceAll("(\\S)\\S*\\s*", "$1"));
        post.addProperty("body", string(sent, "body"));
        post.addProperty("created", now);
        post.addProperty("modified", now);
        post.addProperty("isLocked", false);
        post.addProperty("uniqueId", section + "-" + id);
        post.add("posts", new JsonArray());
        if (parent == null) {
            sectionThreads.add(post);
        } else {
            if (!parent.has("posts")) {
                parent.add("posts", new JsonArray());
            }
            parent.getAsJsonArray("posts").add(post);
        }
        return post;
    }

    /** The post with the message id anywhere under the thread or post, or null. */
    private static JsonObject findPost(JsonObject item, String messageId) {
        if (item.has("posts")) {
            for (JsonElement element : item.getAsJsonArray("posts")) {
                JsonObject post = element.getAsJsonObject();
                JsonObject found = messageId.equals(string(post, "messageId")) ? post : findPost(post, messageId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The field's text, or null when it is missing or null. */
    private static String string(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            if (value.equals(string(item.getAsJsonObject(), field))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
