/*
 * Stands in for the campus platform's email service (the EmailModule url, data/email): it issues an
 * API key to the signed-in user (POST <url>/register), connects the user's mailbox as a source from
 * the provider type and OAuth code sent with that key (POST <url>/sources, GET <url>/sources/<id>),
 * and serves the mailbox to the key's requests ("x-api-key"): the messages updated since the time
 * asked for (GET <url>/messages?since=), one message with its body (GET <url>/messages/<id>) and its
 * attachments (GET <url>/messages/<id>/attachments, none in the data), the read and deleted flags
 * sent (POST <url>/messages/update), a deletion (POST <url>/messages/<id>/delete) and a reply
 * (POST <url>/messages/<id>/reply, kept in the mailbox's sent messages). The mailboxes
 * start from data/email/mailboxes (message times given in minutes before the reset) and live in
 * memory until the next reset. Errors come as {"errors": [{"code", "message"}]}.
 */
package campusserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailRoute implements CampusServer.Route {

    private static final List<String> SOURCE_TYPES = List.of("Microsoft", "Exchange", "Google");

    private final File dataDir;

    /** The mailboxes by login: email, name, messages (with their bodies) and sent, read at the first request. */
    private JsonObject mailboxes;

    /** The login each issued API key belongs to. */
    private final Map<String, String> keys = new HashMap<>();

    /** The connected source of each API key. */
    private final Map<String, JsonObject> sources = new HashMap<>();

    public EmailRoute(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) throws IOException {
        if (mailboxes == null) {
            mailboxes = load();
        }
        String[] parts = request.path.replaceAll("^/email/|/$", "").split("/");
        boolean post = "POST".equals(request.method);
        if (post && parts.length == 1 && "register".equals(parts[0])) {
            return register(request.user);
        }
        String key = request.headers.get("x-api-key");
        if (key == null || !keys.containsKey(key)) {
            return error(401, "Unknown API key");
        }
        if ("sources".equals(parts[0])) {
            if (post && parts.length == 1) {
                return connect(key, JsonParser.parseString(request.body).getAsJsonObject());
            }
            JsonObject source = sources.get(key);
            if (parts.length == 2 && source != null && parts[1].equals(source.get("sourceId").getAsString())) {
                return CampusServer.Answer.ok(wrap("source", source).toString());
            }
            return error(404, "No such source");
        }
        if (!"messages".equals(parts[0]) || parts.length > 3) {
            return null;
        }
        if (!sources.containsKey(key)) {
            return error(401, "No mailbox connected");
        }
        JsonObject mailbox = mailboxes.getAsJsonObject(keys.get(key));
        if (parts.length == 1) {
            return CampusServer.Answer.ok(wrap("items", list(mailbox, request.param("since"))).toString());
        }
        if (post && parts.length == 2 && "update".equals(parts[1])) {
            return CampusServer.Answer.ok(wrap("items", update(mailbox,
                    JsonParser.parseString(request.body).getAsJsonObject().getAsJsonArray("items"))).toString());
        }
        JsonObject message = find(mailbox, parts[1]);
        if (message == null) {
            return error(404, "No such message");
        }
        if (parts.length == 2) {
            JsonObject body = new JsonObject();
            body.addProperty("contentType", "html");
            body.addProperty("content", message.get("body").getAsString());
            JsonObject content = wrap("body", body);
            content.addProperty("messageId", parts[1]);
            content.add("attachments", new JsonArray());
            return CampusServer.Answer.ok(content.toString());
        }
        if ("attachments".equals(parts[2])) {
            return CampusServer.Answer.ok(wrap("items", message.getAsJsonArray("attachments")).toString());
        }
        if (post && "delete".equals(parts[2])) {
            message.addProperty("deleted", true);
            message.addProperty("updated", System.currentTimeMillis());
            return CampusServer.Answer.ok("{}");
        }
        if (post && "reply".equals(parts[2])) {
            JsonObject sent = JsonParser.parseString(request.body).getAsJsonObject();
            sent.addProperty("inReplyTo", parts[1]);
            JsonArray to = new JsonArray();
            to.add(message.get("from"));
            sent.add("to", to);
            mailbox.getAsJsonArray("sent").add(sent);
            return new CampusServer.Answer(202, sent.toString());
        }
        return null;
    }

    private CampusServer.Answer register(String login) {
        if (login == null) {
            return error(401, "Not signed in");
        }
        String key = "key-" + login + "-" + (keys.size() + 1);
        keys.put(key, login);
        JsonObject answer = new JsonObject();
        answer.addProperty("ApiKey", key);
        return CampusServer.Answer.ok(answer.toString());
    }

    /** Connects the key's mailbox when the provider type is known and a code was sent. */
    private CampusServer.Answer connect(String key, JsonObject sent) {
        String type = sent.has("type") && !sent.get("type").isJsonNull() ? sent.get("type").getAsString() : "";
        String code = sent.has("code") && !sent.get("code").isJsonNull() ? sent.get("code").getAsString() : "";
        if (!SOURCE_TYPES.contains(type)) {
            return error(400, "Unknown provider type " + type);
        }
        if (code.isBlank()) {
            return error(400, "No authorization code");
        }
        JsonObject mailbox = mailboxes.getAsJsonObject(keys.get(key));
        if (mailbox == null) {
            return error(404, "The provider has no mailbox for " + keys.get(key));
        }
        JsonObject source = new JsonObject();
        source.addProperty("sourceId", "src-" + (sources.size() + 1));
        source.addProperty("type", type);
        source.addProperty("email", mailbox.get("email").getAsString());
        source.addProperty("status", "ACTIVE");
        sources.put(key, source);
        return new CampusServer.Answer(201, wrap("source", source).toString());
    }

    /** The messages not deleted and updated since the time (all when none is given), newest first, without bodies. */
    private static JsonArray list(JsonObject mailbox, String since) {
        long from = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        List<JsonObject> listed = new ArrayList<>();
        for (JsonElement element : mailbox.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (!message.get("deleted").getAsBoolean() && message.get("updated").getAsLong() >= from) {
                listed.add(withoutBody(message));
            }
        }
        listed.sort((a, b) -> Long.compare(b.get("datetime").getAsLong(), a.get("datetime").getAsLong()));
        JsonArray items = new JsonArray();
        listed.forEach(items::add);
        return items;
    }

    /** Takes the read and deleted flags of the mailbox's messages among the items; answers them changed. */
    private static JsonArray update(JsonObject mailbox, JsonArray items) {
        JsonArray changed = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject message = find(mailbox, item.has("messageId") ? item.get("messageId").getAsString() : "");
            if (message != null) {
                for (String flag : new String[] {"read", "deleted"}) {
                    if (item.has(flag)) {
                        message.addProperty(flag, item.get(flag).getAsBoolean());
                    }
                }
                message.addProperty("updated", System.currentTimeMillis());
                changed.add(withoutBody(message));
            }
        }
        return changed;
    }

    private static JsonObject find(JsonObject mailbox, String messageId) {
        for (JsonElement element : mailbox.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (message.get("messageId").getAsString().equals(messageId) && !message.get("deleted").getAsBoolean()) {
                return message;
            }
        }
        return null;
    }

    private static JsonObject withoutBody(JsonObject message) {
        JsonObject copy = message.deepCopy();
        copy.remove("body");
        copy.remove("attachments");
        return copy;
    }

    /** The data file's mailboxes, each message addressed to its owner and timed from its minutes ago. */
    private JsonObject load() throws IOException {
        JsonObject loaded = CampusServer.readJson(new File(dataDir, "email/mailboxes")).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> entry : loaded.entrySet()) {
            JsonObject mailbox = entry.getValue().getAsJsonObject();
            JsonObject owner = new JsonObject();
            owner.add("name", mailbox.get("name"));
            owner.add("email", mailbox.get("email"));
            for (JsonElement element : mailbox.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                long time = now - message.remove("minutesAgo").getAsLong() * 60_000;
                message.addProperty("datetime", time);
                message.addProperty("updated", time);
                JsonArray to = new JsonArray();
                to.add(owner);
                message.add("to", to);
                message.add("attachments", new JsonArray());
                message.addProperty("hasAttachments", false);
                message.addProperty("deleted", false);
            }
            mailbox.add("sent", new JsonArray());
        }
        return loaded;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static CampusServer.Answer error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", Integer.toString(status));
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return new CampusServer.Answer(status, wrap("errors", errors).toString());
    }
}
