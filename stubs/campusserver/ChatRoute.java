/*
 * Stands in for the campus platform's chat service (the ChatModule url, data/chat): its chat users.
 * A GET of <url>/user answers the logged-in user's chat account (the one registered last for that
 * login), or only the name the platform knows the person by when no chat account exists yet; a POST
 * of <url>/user with a JSON {"name", "chatId"} finds the chat user by the name sent, or creates it
 * for the logged-in user with the chat id sent (or one made from the name) when no one of that name
 * has a chat account yet, and answers with it.
 * Answers have the form {"status": {"responseCode", "user": {"chatId", "name"}}}. The users start
 * from data/chat/users and live in memory until the next reset. The departments, abuse reports and
 * department senders are left to the file server.
 */
package campusserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ChatRoute implements CampusServer.Route {

    private final File dataDir;

    /** The chat users (login, name and, once registered for chat, chatId), read at the first request. */
    private JsonArray users;

    public ChatRoute(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) throws IOException {
        if (!"/chat/user".equals(request.path)) {
            return null;
        }
        if (users == null) {
            users = CampusServer.readJson(new File(dataDir, "chat/users")).getAsJsonArray();
        }
        JsonObject user;
        if ("POST".equals(request.method)) {
            JsonObject sent = JsonParser.parseString(request.body).getAsJsonObject();
            String name = sent.has("name") ? sent.get("name").getAsString().trim() : "";
            if (name.isEmpty()) {
                return new CampusServer.Answer(400, "{\"status\": {\"responseCode\": \"400\", \"responseMessage\": \"No name\"}}");
            }
            user = find("name", name);
            if (user == null || !user.has("chatId")) {
                user = new JsonObject();
                user.addProperty("login", request.user);
                user.addProperty("name", name);
                user.addProperty("chatId", sent.has("chatId") ? sent.get("chatId").getAsString()
                        : "chat-" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
                users.add(user);
            }
        } else {
            user = find("login", request.user);
        }
        JsonObject status = new JsonObject();
        status.addProperty("responseCode", "200");
        if (user != null) {
            JsonObject shown = user.deepCopy();
            shown.remove("login");
            status.add("user", shown);
        }
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return CampusServer.Answer.ok(answer.toString());
    }

    /** The user registered last whose field has the value (names ignoring case), or null. */
    private JsonObject find(String field, String value) {
        JsonObject found = null;
        for (JsonElement element : users) {
            JsonElement own = element.getAsJsonObject().get(field);
            if (own != null && value != null && (field.equals("name") ? own.getAsString().equalsIgnoreCase(value)
                    : own.getAsString().equals(value))) {
                found = element.getAsJsonObject();
            }
        }
        return found;
    }
}
