/*
 * Stands in for the campus platform's login service (LoginModule "url"). A GET with the user's name
 * and password as Basic auth is answered with the user's record when the pair is one of the users
 * in data/login/users.json, else with 401, as the platform refuses a login. A GET with "idp" (the
 * LoginModule "ssoUrl") starts a single sign-on: it opens a session and sends the browser to that
 * identity provider; the app then signs in with the session id as name and password.
 */
package campusserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRoute implements CampusServer.Route {

    private final JSONObject users;
    private final Set<String> sessions = new HashSet<>();

    public LoginRoute(File dataDir) {
        try {
            users = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "login/users.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CampusServer.Answer answer(CampusServer.Request request) throws IOException {
        if (!request.path.equals("/login/auth")) {
            return null;
        }
        try {
            String idp = request.param("idp");
            if (idp != null) {
                String session = "sso-" + (sessions.size() + 1);
                sessions.add(session);
                JSONObject entry = new JSONObject().put("id", session)
                        .put("redirectUrl", idp + "?RelayState=" + session)
                        .put("sso", new JSONObject().put("method", "GET"));
                return CampusServer.Answer.ok(new JSONObject().put("entry", entry).toString());
            }
            JSONObject user = request.user == null ? null : users.optJSONObject(request.user);
            if (user != null && user.getString("password").equals(request.password)) {
                return CampusServer.Answer.ok(new JSONObject().put("status", "success").put("user", new JSONObject()
                        .put("id", request.user).put("name", user.getString("name"))
                        .put("email", user.getString("email"))).toString());
            }
            if (sessions.contains(request.user) && request.user.equals(request.password)) {
                return CampusServer.Answer.ok(new JSONObject().put("status", "success")
                        .put("user", new JSONObject().put("id", request.user)).toString());
            }
            return new CampusServer.Answer(401, new JSONObject().put("status", "error")
                    .put("message", "Invalid user name or password").toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
