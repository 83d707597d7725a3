// Part of the stand-in server (see StandIn): the SDK's activation server, a plain stand-in. It asks
// for no key. The activation POST (ActivationManager) is checked against data.txt's [accounts]
// (e-mail and password); a known user gets the principal the SDK logs in to hotspots with, the
// profile (the one bundled with the app, src/main/res/raw/open_mobile_profile.zip) and the resources
// to download, which it then serves. It also takes the activation confirmation record.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Activation and the resources it hands out. */
final class Activation {

    /** The profile that an activation hands out, relative to the project's folder. */
    static final Path PROFILE = Paths.get("src/main/res/raw/open_mobile_profile.zip");

    private Activation() {
    }

    static void register(HttpServer server, Data data) {
        server.createContext("/activation/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/activate") && "POST".equals(exchange.getRequestMethod()))
                activate(exchange, data);
            else if (path.equals("/activation/confirm") && "POST".equals(exchange.getRequestMethod()))
                Http.send(exchange, Http.body(exchange).contains("<") ? 200 : 400, "text/plain", "");
            else if (path.startsWith("/activation/resources/") && path.endsWith(".zip") && Files.exists(PROFILE))
                Http.send(exchange, 200, "application/zip", Files.readAllBytes(PROFILE));
            else
                Http.send(exchange, 404, "text/plain", "not found");
        });
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static void activate(HttpExchange exchange, Data data) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            Http.json(exchange, 400, "{\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        JsonElement info = request.get("credentialsInfo");
        JsonObject credentials = info != null && info.isJsonObject() ? info.getAsJsonObject() : null;
        // the user name goes out as login@domain: the account's e-mail
        String email = text(credentials, "userName");
        Map<String, String> account = data.find("accounts", "email", email);
        if (account == null || !account.get("password").equals(text(credentials, "password"))) {
            Http.json(exchange, 200, "{\"status\":\"INVALID_CREDENTIALS\"}");
            return;
        }
        String login = email.substring(0, email.indexOf('@'));

        JsonObject principal = new JsonObject();
        principal.addProperty("userName", login);
        principal.addProperty("domain", account.get("domain"));
        principal.addProperty("password", account.get("password"));
        principal.addProperty("activationEmail", email);
        principal.addProperty("realIdentity", email);
        principal.addProperty("ipassIdentity", login + "@" + account.get("domain"));

        JsonObject resource = new JsonObject();
        String profileId = profileValue(Pattern.compile("<Profile id=\"([^\"]*)\""));
        resource.addProperty("name", "Profile");
        resource.addProperty("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()
                + "/activation/resources/" + profileId + ".zip");
        resource.addProperty("compressed", "true");
        resource.addProperty("direction", "download");
        resource.addProperty("encrypted", "false");
        resource.addProperty("signed", "false");
        JsonArray resources = new JsonArray();
        resources.add(resource);
        JsonObject jobdata = new JsonObject();
        jobdata.addProperty("id", "activation-" + login);
        jobdata.addProperty("service", "activation");
        jobdata.add("resources", resources);

        JsonObject profile = new JsonObject();
        profile.addProperty("profileId", profileId);
        profile.addProperty("profileVersion", profileValue(Pattern.compile("<Profile [^>]*>.*?<Version>([^<]*)</Version>", Pattern.DOTALL)));
        profile.addProperty("customerId", profileValue(Pattern.compile("<AccountID>([^<]*)</AccountID>")));
        profile.addProperty("pin", "");
        profile.add("jobdata", jobdata);

        // the device's dialer id, five digits from its guid
        JsonObject device = request.get("deviceInfo") != null && request.get("deviceInfo").isJsonObject()
                ? request.getAsJsonObject("deviceInfo") : null;
        JsonObject clientInfo = new JsonObject();
        clientInfo.addProperty("dialerId", String.format("%05d", Math.floorMod(text(device, "guid").hashCode(), 100000)));

        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.add("principal", principal);
        answer.add("profile", profile);
        answer.add("clientInfo", clientInfo);
        Http.json(exchange, 200, answer.toString());
    }

    /** A value of the profile's Profile.xml, or "" where the profile has none. */
    private static String profileValue(Pattern pattern) throws IOException {
        if (!Files.exists(PROFILE))
            return "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(PROFILE)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("Profile.xml")) {
                    Matcher matcher = pattern.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    return matcher.find() ? matcher.group(1) : "";
                }
            }
        }
        return "";
    }
}
