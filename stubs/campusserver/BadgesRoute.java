/*
 * Stands in for the campus platform's badge service, which the app reaches at its login URL
 * with "login" replaced by "badges": "<base>/status" lists the signed-in user's badges (code and
 * description) and "<base>/count/<code>" answers that badge's count as a JSON array of one
 * {"code", "count"} object. The badges and their counts start from data/badges/badges.json.
 */
package campusserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class BadgesRoute implements CampusServer.Route {

    /** Description and count of each badge code. */
    private final Map<String, String> descriptions = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public BadgesRoute(File dataDir) {
        JsonElement loaded;
        try {
            loaded = CampusServer.readJson(new File(dataDir, "badges/badges.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement element : loaded.getAsJsonArray()) {
            JsonObject badge = element.getAsJsonObject();
            descriptions.put(badge.get("code").getAsString(), badge.get("description").getAsString());
            counts.put(badge.get("code").getAsString(), badge.get("count").getAsInt());
        }
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) {
        if (request.user == null) {
            return new CampusServer.Answer(401, null);
        }
        if (request.path.endsWith("/status")) {
            JsonArray badges = new JsonArray();
            for (Map.Entry<String, String> badge : descriptions.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("code", badge.getKey());
                item.addProperty("description", badge.getValue());
                badges.add(item);
            }
            JsonObject status = new JsonObject();
            status.add("Avalible_Badges", badges);
            return CampusServer.Answer.ok(status.toString());
        }
        int count = request.path.indexOf("/count/");
        if (count >= 0) {
            String code = request.path.substring(count + "/count/".length());
            if (!counts.containsKey(code)) {
                return new CampusServer.Answer(404, null);
            }
            JsonObject item = new JsonObject();
            item.addProperty("code", code);
            item.addProperty("count", String.valueOf(counts.get(code)));
            JsonArray answer = new JsonArray();
            answer.add(item);
            return CampusServer.Answer.ok(answer.toString());
        }
        return null;
    }
}
