/*
 * Checks that a login made through the LoginService built by ApiServiceModule sends the email as a
 * form field and maps a canned JSON reply onto User. A JDK HttpServer on a free loopback port
 * answers every path with LOGIN_REPLY and records the request body. setUp starts it before each
 * test and tearDown stops it afterwards. The test points the module's base URL at that server.
 */
package de.pelrenor.hotspotflat.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.pelrenor.hotspotflat.model.User;
import de.pelrenor.hotspotflat.retrofit.body.ResponseBody;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A login reply goes through the services that ApiServiceModule builds (Retrofit, Gson) onto User.
 */
public class LoginServiceTest {

    /**
     * User's fields sit under "result", with keys such as access_token and expires_in; expires_in
     * is a JSON string, so getExpiresIn is expected to give "3600".
     */
    private static final String LOGIN_REPLY = "{\"result\":{"
            + "\"name\":\"Erika Muster\","
            + "\"userName\":\"erika\","
            + "\"access_token\":\"tok-123\","
            + "\"expires_in\":\"3600\","
            + "\"ipassKeyEmail\":\"erika@mail.example\","
            + "\"isExpiredUser\":true,"
            + "\"autoLoginURL\":\"https://login.example/auto\"}}";

    private HttpServer server;
    /**
     * The server's handler writes this when a request arrives, before it sends the reply; the test
     * reads it only after that reply has come back.
     */
    private String requestBody;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = LOGIN_REPLY.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed here must match the bytes written, so it comes from the encoded
            // array rather than from the string.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        // No executor is set, so exchanges are handled on a thread the server creates, apart from
        // the test thread.
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges, so the next
        // test gets a new server on a new port.
        server.stop(0);
    }

    @Test
    public void loginReplyIsMappedOntoUser() {
        // Retrofit rejects base URLs that do not end in '/', hence the trailing slash.
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        LoginService service = new ApiServiceModule(baseUrl).provideLoginService();

        // toBlocking().first() waits for the first emission, so the request has been handled and
        // requestBody set before the asserts run.
        ResponseBody<User> reply = service.login("erika@mail.example", "secret").toBlocking().first();
        User user = reply.getResult();

        // The '@' arrives percent-encoded as %40, which shows that the email went out as a
        // form-encoded field.
        assertTrue(requestBody.contains("email=erika%40mail.example"));
        assertEquals("Erika Muster", user.getName());
        assertEquals("erika", user.getUserName());
        assertEquals("tok-123", user.getAccessToken());
        assertEquals("3600", user.getExpiresIn());
        assertEquals("erika@mail.example", user.getIpassKeyEmail());
        assertEquals("https://login.example/auto", user.getAutoLoginURL());
        // The reply's isExpiredUser key surfaces through isExpired().
        assertTrue(user.isExpired());
        // keys absent from the reply leave the flags false
        assertFalse(user.isIpassUserNotFound());
        assertFalse(user.isActivated());
    }
}
