// Part of the stand-in server (see StandIn): a hotspot's captive portal and the SDK's internet check.
// The portal speaks the smart-client (WISPr 1.0) protocol that the SDK's GIS authenticator uses: the
// gateway's redirect page, the login POST with its authentication reply, and the log-off.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The captive portal under /portal/ and the internet check at /amion. Until a client has logged
 * in, the check is redirected to the portal's page; once it has, the check answers with the text
 * that the SDK's AmIOn entry expects (data.txt's [portal] amionReply). The portal accepts the
 * accounts of data.txt that have not expired, by the user name the SDK forms (login@domain); a
 * client's session lasts until it logs off or sends nothing for [portal] idleSeconds, as when it
 * has left the hotspot.
 */
final class Portal {

    /** The clients that have logged in, each with the time of its last request. */
    private final Map<InetAddress, Long> online = new ConcurrentHashMap<>();
    private final Data data;
    private final String amIOnReply;
    private final long idleMillis;

    private Portal(Data data) {
        this.data = data;
        Map<String, String> settings = data.rows("portal").isEmpty() ? Map.of() : data.rows("portal").get(0);
        amIOnReply = settings.getOrDefault("amionReply", "");
        idleMillis = Long.parseLong(settings.getOrDefault("idleSeconds", "0")) * 1000;
    }

    /** Whether the client is logged in; a request of a logged-in client keeps its session. */
    private boolean isOnline(HttpExchange exchange) {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        long now = System.currentTimeMillis();
        Long last = online.get(client);
        if (last == null || now - last > idleMillis) {
            online.remove(client);
            return false;
        }
        online.put(client, now);
        return true;
    }

    static void register(HttpServer server, Data data) {
        Portal portal = new Portal(data);
        server.createContext("/amion", portal::amIOn);
        server.createContext("/portal/", portal::portal);
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + StandIn.PORT);
    }

    /** The gateway's answer in the comment of an HTML page, as a smart client looks for it. */
    private static String page(String title, String wispr) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n"
                + "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:noNamespaceSchemaLocation=\"http://www.wballiance.net/wispr_2_0.xsd\">\n"
                + wispr + "\n</WISPAccessGatewayParam>-->\n</body></html>";
    }

    private void amIOn(HttpExchange exchange) throws IOException {
        Http.bytes(exchange);
        if (isOnline(exchange)) {
            Http.send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + amIOnReply + "</body></html>");
        } else {
            String portal = base(exchange) + "/portal/";
            exchange.getResponseHeaders().set("Location", portal);
            Http.send(exchange, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + portal + "\">Hotspot login</a></body></html>");
        }
    }

    private void portal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = base(exchange);
        if (path.equals("/portal/login") && "POST".equals(exchange.getRequestMethod())) {
            login(exchange, Http.params(Http.body(exchange)), base);
        } else if (path.equals("/portal/logoff")) {
            Http.bytes(exchange);
            online.remove(exchange.getRemoteAddress().getAddress());
            Http.send(exchange, 200, "text/html; charset=utf-8", page("Logged off",
                    "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>"));
        } else if (path.equals("/portal/abort")) {
            Http.bytes(exchange);
            Http.send(exchange, 200, "text/html; charset=utf-8", page("Login aborted",
                    "<AbortLoginReply><MessageType>150</MessageType><ResponseCode>151</ResponseCode></AbortLoginReply>"));
        } else if (path.equals("/portal/")) {
            Http.bytes(exchange);
            Http.send(exchange, 200, "text/html; charset=utf-8", page("Hotspot login",
                    "<Redirect><AccessProcedure>1.0</AccessProcedure>"
                            + "<AccessLocation>portal</AccessLocation>"
                            + "<LocationName>Hotspot Flat</LocationName>"
                            + "<LoginURL>" + base + "/portal/login</LoginURL>"
                            + "<AbortLoginURL>" + base + "/portal/abort</AbortLoginURL>"
                            + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>"));
        } else {
            Http.bytes(exchange);
            Http.send(exchange, 404, "text/plain", "no such page");
        }
    }

    /**
     * Checks the posted user name and password against the accounts. The user name is the NAI
     * that the client forms, login@domain (the account's e-mail before "@" at its domain); a
     * routing prefix before a "/" is left out.
     */
    private void login(HttpExchange exchange, Map<String, String> form, String base) throws IOException {
        String user = form.getOrDefault("UserName", "");
        user = user.substring(user.lastIndexOf('/') + 1);
        Map<String, String> account = null;
        for (Map<String, String> row : data.rows("accounts")) {
            String email = row.get("email");
            if (user.equalsIgnoreCase(email.substring(0, email.indexOf('@') + 1) + row.get("domain")))
                account = row;
        }
        boolean accepted = account != null
                && account.get("password").equals(form.get("Password"))
                && !Boolean.parseBoolean(account.get("expired"));
        String reply;
        if (accepted) {
            online.put(exchange.getRemoteAddress().getAddress(), System.currentTimeMillis());
            reply = "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                    + "<ReplyMessage>Welcome, " + account.get("firstName") + "</ReplyMessage>"
                    + "<LogoffURL>" + base + "/portal/logoff</LogoffURL></AuthenticationReply>";
        } else {
            reply = "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
                    + "<ReplyMessage>Invalid user name or password</ReplyMessage></AuthenticationReply>";
        }
        Http.send(exchange, 200, "text/html; charset=utf-8", page(accepted ? "Logged in" : "Login failed", reply));
    }
}
