/*
 * Part of the stand-in for the app's content server: the REST requests that the sample app list defines
 * (/api/...), answered from the server's user table data/users.json. The table is read once and then kept
 * in memory, so password changes, profile edits and visit counts last as long as the server and never
 * change the files.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ContentServer.Request;
import stubs.server.ContentServer.Response;

final class UserService {

    private static final String CHANGE_PASSWORD = "UserStatus_ChangePassword";
    /** Keys of a user record that are account data, not profile. */
    private static final List<String> ACCOUNT_KEYS = Arrays.asList("password", "enabled", "status", "defaultMarket");

    private final long loginValidMillis;
    private final long statusCheckMillis;
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Long> visits = new HashMap<>();

    @SuppressWarnings("unchecked")
    UserService(Path tableFile) throws IOException {
        Map<String, Object> table = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(tableFile), StandardCharsets.UTF_8));
        loginValidMillis = ((Number) table.get("loginValidDays")).longValue() * 24 * 60 * 60 * 1000;
        statusCheckMillis = ((Number) table.get("statusCheckMinutes")).longValue() * 60 * 1000;
        for (Object user : (List<Object>) table.get("users")) {
            users.put((String) ((Map<String, Object>) user).get("username"), (Map<String, Object>) user);
        }
    }

    /**
     * login (username, password) and status (basic auth): user info; change_password (username, newPassword);
     * profile (username; POST or PUT also email, city, department); visits (basic auth).
     */
    Response answer(String name, Request request) {
        switch (name) {
            case "login":
                return login(request.param("username"), request.param("password"));
            case "status":
                return login(request.authUser, request.authPassword);
            case "change_password":
                return changePassword(request.param("username"), request.param("newPassword"));
            case "profile":
                return profile(request);
            case "visits":
                return visits(request.authUser, request.authPassword);
            default:
                return Response.status(404);
        }
    }

    /** The user with this name and password, or null. */
    private Map<String, Object> user(String username, String password) {
        Map<String, Object> user = users.get(username);
        return user != null && user.get("password").equals(password) ? user : null;
    }

    /** User info as the app reads it; a disabled account gets an empty answer, which the app cannot authenticate with. */
    private Response login(String username, String password) {
        Map<String, Object> user = user(username, password);
        if (user == null) {
            return Response.status(401);
        }
        if (!Boolean.TRUE.equals(user.get("enabled"))) {
            return Response.status(200);
        }
        Date now = new Date();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Username", username);
        info.put("UserEmail", user.get("email"));
        info.put("UserEnabled", true);
        info.put("UserStatus", user.get("status"));
        info.put("DefaultMarketGUID", user.get("defaultMarket"));
        info.put("LastLoginDate", format(now));
        info.put("NextRequiredLoginDate", format(new Date(now.getTime() + loginValidMillis)));
        info.put("LastStatusCheckDate", format(now));
        info.put("NextRequiredStatusCheckDate", format(new Date(now.getTime() + statusCheckMillis)));
        return Response.json(info);
    }

    /** Only a user holding a temporary password may set a new one, and it must differ from the temporary one. */
    private Response changePassword(String username, String newPassword) {
        Map<String, Object> user = users.get(username);
        if (user == null || !CHANGE_PASSWORD.equals(user.get("status")) || newPassword.isEmpty() || newPassword.startsWith("<<")
                || newPassword.equals(user.get("password"))) {
            return Response.status(403);
        }
        user.put("password", newPassword);
        user.put("status", "");
        return Response.json(profileOf(user));
    }

    /**
     * GET answers the named user's profile. POST or PUT first stores the email, city and department sent
     * (a value still holding a "<<token>>" was blank in the app and is not stored) and the time of the change.
     */
    @SuppressWarnings("unchecked")
    private Response profile(Request request) {
        Map<String, Object> user = users.get(request.param("username"));
        if (user == null) {
            return Response.status(404);
        }
        if (request.method.equals("POST") || request.method.equals("PUT")) {
            for (String key : Arrays.asList("email", "city", "department")) {
                String value = request.param(key);
                if (!value.isEmpty() && !value.startsWith("<<")) {
                    if (key.equals("city")) {
                        if (!user.containsKey("addresses")) {
                            user.put("addresses", new ArrayList<Object>(Arrays.asList(new LinkedHashMap<String, Object>())));
                        }
                        ((Map<String, Object>) ((List<Object>) user.get("addresses")).get(0)).put("city", value);
                    } else {
                        user.put(key, value);
                    }
                }
            }
            user.put("updated", format(new Date()));
        }
        return Response.json(profileOf(user));
    }

    /** Counts the visits of the user given by basic auth. */
    private Response visits(String username, String password) {
        if (user(username, password) == null) {
            return Response.status(401);
        }
        Long count = visits.get(username);
        count = count == null ? 1 : count + 1;
        visits.put(username, count);
        Map<String, Object> visit = new LinkedHashMap<>();
        visit.put("count", count);
        visit.put("at", format(new Date()));
        return Response.json(Collections.singletonMap("visits", visit));
    }

    private static Map<String, Map<String, Object>> profileOf(Map<String, Object> user) {
        Map<String, Object> profile = new LinkedHashMap<>(user);
        profile.keySet().removeAll(ACCOUNT_KEYS);
        return Collections.singletonMap("user", profile);
    }

    /** The date format of the app's user info (MINUserInfo), in this machine's time zone. */
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date);
    }
}
