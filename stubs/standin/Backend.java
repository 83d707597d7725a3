// Part of the stand-in server (see StandIn): the app's back end (login, inbox, offline maps), a plain stand-in for its sign-in service.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's back end under /api/: user and inbox. Replies carry their payload under "result"; a
 * failure is an HTTP error with {"code", "message"}, code 601 for an access token that no login
 * handed out. Sessions, message states and device tokens live as long as the server.
 */
final class Backend {

    /** Messages a page of the inbox holds. */
    private static final int PAGE_SIZE = 10;

    private static final Gson GSON = new Gson();

    private final Data data;
    /** Access token to the e-mail of its account. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Message id to "read" or "delete", once the app has set it. */
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    /** E-mail to the device token the app sent for push messages. */
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    private Backend(Data data) {
        this.data = data;
    }

    static void register(HttpServer server, Data data) {
        Backend backend = new Backend(data);
        context(server, "/api/user/login", backend::login);
        context(server, "/api/user/autologin", backend::autoLogin);
        context(server, "/api/user/resetpassword", backend::resetPassword);
        context(server, "/api/user/logout", backend::logOut);
        context(server, "/api/user/profile", backend::profile);
        context(server, "/api/notifications", backend::notifications);
        context(server, "/api/notifications/status", backend::messageStatus);
        context(server, "/api/notifications/devicetoken", backend::deviceToken);
    }

    /** Serves the path itself only, not the longer paths under it. */
    private static void context(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            if (exchange.getRequestURI().getPath().equals(path)) {
                handler.handle(exchange);
            } else {
                error(exchange, 404, 404, "Not found");
            }
        });
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.params(Http.body(exchange));
        Map<String, String> account = data.find("accounts", "email", form.get("email"));
        if (account == null || !account.get("password").equals(form.get("password"))) {
            error(exchange, 401, 401, "Wrong e-mail or password");
            return;
        }
        result(exchange, user(account, newSession(account)));
    }

    private void autoLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.params(Http.body(exchange));
        Map<String, String> account = data.find("accounts", "referenceKey", form.get("referenceKey"));
        if (account == null) {
            error(exchange, 404, 404, "Unknown reference key");
            return;
        }
        result(exchange, user(account, newSession(account)));
    }

    private void resetPassword(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.params(Http.body(exchange));
        Map<String, String> account = data.find("accounts", "email", form.get("email"));
        if (account == null) {
            error(exchange, 404, 404, "No account with the e-mail " + form.get("email"));
            return;
        }
        result(exchange, "A link to reset your password was sent to " + account.get("email"));
    }

    private void logOut(HttpExchange exchange) throws IOException {
        if (sessions.remove(token(exchange)) == null) {
            sessionEnded(exchange);
            return;
        }
        result(exchange, new LinkedHashMap<>());
    }

    private void profile(HttpExchange exchange) throws IOException {
        Map<String, String> account = account(exchange);
        if (account == null) {
            sessionEnded(exchange);
            return;
        }
        result(exchange, user(account, token(exchange)));
    }

    /** The account's messages but the deleted ones, newest first, a page (from 1) at a time. */
    private void notifications(HttpExchange exchange) throws IOException {
        Map<String, String> account = account(exchange);
        if (account == null) {
            sessionEnded(exchange);
            return;
        }
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map<String, String> row : data.rows("messages")) {
            String status = statuses.getOrDefault(row.get("id"), row.get("status"));
            if (row.get("email").equalsIgnoreCase(account.get("email")) && !"delete".equals(status)) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", Integer.valueOf(row.get("id")));
                message.put("notificationTitle", row.get("title"));
                message.put("notificationMessage", row.get("body"));
                message.put("notificationTime", row.get("date"));
                message.put("notificationStatus", status);
                messages.add(message);
            }
        }
        messages.sort(Comparator.comparing(m -> (String) m.get("notificationTime"), Comparator.reverseOrder()));
        int page = Integer.parseInt(Http.query(exchange).getOrDefault("page", "1"));
        int from = Math.min(messages.size(), Math.max(0, (page - 1) * PAGE_SIZE));
        Http.json(exchange, 200, GSON.toJson(messages.subList(from, Math.min(messages.size(), from + PAGE_SIZE))));
    }

    /** Marks one of the account's messages "read" or "delete". */
    private void messageStatus(HttpExchange exchange) throws IOException {
        Map<String, String> account = account(exchange);
        if (account == null) {
            sessionEnded(exchange);
            return;
        }
        Map<String, String> form = Http.params(Http.body(exchange));
        Map<String, String> message = data.find("messages", "id", form.get("id"));
        if (message == null || !message.get("email").equalsIgnoreCase(account.get("email"))) {
            error(exchange, 404, 404, "No message " + form.get("id"));
        } else if (!"read".equals(form.get("status")) && !"delete".equals(form.get("status"))) {
            error(exchange, 400, 400, "Unknown status " + form.get("status"));
        } else {
            statuses.put(message.get("id"), form.get("status"));
            result(exchange, new LinkedHashMap<>());
        }
    }

    private void deviceToken(HttpExchange exchange) throws IOException {
        Map<String, String> account = account(exchange);
        if (account == null) {
            sessionEnded(exchange);
            return;
        }
        deviceTokens.put(account.get("email"), Http.params(Http.body(exchange)).getOrDefault("deviceToken", ""));
        result(exchange, new LinkedHashMap<>());
    }

    private String newSession(Map<String, String> account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.get("email"));
        return token;
    }

    private static String token(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        return token != null ? token : "";
    }

    /** The account whose access token the request carries, or null. */
    private Map<String, String> account(HttpExchange exchange) {
        String email = sessions.get(token(exchange));
        return email != null ? data.find("accounts", "email", email) : null;
    }

    /** The account as User reads it; ipassKeyEmail and password are what the SDK activates with. */
    private static Map<String, Object> user(Map<String, String> account, String accessToken) {
        String email = account.get("email");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", account.get("firstName") + " " + account.get("lastName"));
        user.put("userName", email);
        user.put("password", account.get("password"));
        user.put("access_token", accessToken);
        user.put("ipassKeyEmail", email.substring(0, email.indexOf('@') + 1) + account.get("domain"));
        user.put("isExpiredUser", Boolean.parseBoolean(account.get("expired")));
        return user;
    }

    private static void result(HttpExchange exchange, Object result) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", result);
        Http.json(exchange, 200, GSON.toJson(body));
    }

    private static void sessionEnded(HttpExchange exchange) throws IOException {
        error(exchange, 401, 601, "Your session has ended, please log in again");
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        Http.json(exchange, status, GSON.toJson(body));
    }
}
