// Part of the stand-in server (see StandIn): the SDK's Themis servers, plain stand-ins.
// - The access point query (POST url.kronosRestAPQuery, {pl, pv, did, aps:[{s, b, se}], cns}) answers
//   "accept" and, for each scanned network that is one of the service's hotspots (an open network
//   whose SSID data.txt's [hotspots] lists, as the bundled directory lists all but one), the access type it
//   logs in with: GI, the captive portal. A secured network under such an SSID is answered without
//   access types (a false positive: the name, not the service's network); other networks are left
//   out of the answer.
// - The key exchange (POST url.kronosKeyExchange, {kx, ky, id, cid}) is an ECDH exchange on P-521:
//   the device's public key in, the server's public key and a new key id out.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

/** Themis look-ups answered from the hotspots, and its key exchange. */
final class Themis {

    /** How the service's hotspots log in: the captive portal (GIS). */
    private static final String ACCESS_TYPE = "GI";
    /** Minutes the device is to wait before its next query: none. */
    private static final int TTML = 0;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Themis() {
    }

    static void register(HttpServer server, Data data) {
        server.createContext("/themis/apquery", exchange -> apQuery(exchange, data));
        server.createContext("/themis/keyexchange", Themis::keyExchange);
    }

    private static void apQuery(HttpExchange exchange, Data data) throws IOException {
        JsonObject query = Http.jsonRequest(exchange);
        if (query == null || !query.has("aps") || !query.get("aps").isJsonArray()) {
            Http.json(exchange, 400, "{\"act\":\"ignore\"}");
            return;
        }
        JsonArray aps = new JsonArray();
        for (JsonElement element : query.getAsJsonArray("aps")) {
            JsonObject ap = element.getAsJsonObject();
            String hex = ap.get("s").getAsString();
            boolean open = ap.has("se") && ap.get("se").getAsInt() == 1;
            if (data.find("hotspots", "ssid", ssid(hex)) == null)
                continue;
            JsonArray networks = new JsonArray();
            if (open) {
                JsonObject network = new JsonObject();
                network.addProperty("t", ACCESS_TYPE);
                network.addProperty("ps", 100);
                network.addProperty("pb", 0);
                networks.add(network);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("s", hex);
            answer.add("b", ap.has("b") ? ap.get("b") : new JsonArray());
            answer.addProperty("pr", 0);
            answer.add("as", networks);
            aps.add(answer);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("act", "accept");
        answer.addProperty("ttml", TTML);
        answer.add("aps", aps);
        answer.add("cns", new JsonArray());
        Http.json(exchange, 200, answer.toString());
    }

    /** The SSID of its hex form, two digits a character. */
    private static String ssid(String hex) {
        StringBuilder ssid = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2)
            ssid.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return ssid.toString();
    }

    /**
     * The device's P-521 public key (kx, ky: Base64 of 66 bytes each) is checked by an ECDH
     * agreement with a new server key pair; the answer is the server's public key and a new key id.
     * A key that is not on the curve gets 400.
     */
    private static void keyExchange(HttpExchange exchange) throws IOException {
        JsonObject request = Http.jsonRequest(exchange);
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp521r1"));
            ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
            ECPoint point = new ECPoint(number(request, "kx"), number(request, "ky"));
            ECPublicKey device = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(curve);
            KeyPair server = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(server.getPrivate());
            agreement.doPhase(device, true);
            agreement.generateSecret();

            ECPoint serverPoint = ((ECPublicKey) server.getPublic()).getW();
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            JsonObject answer = new JsonObject();
            answer.addProperty("kx", Base64.getEncoder().encodeToString(bytes66(serverPoint.getAffineX())));
            answer.addProperty("ky", Base64.getEncoder().encodeToString(bytes66(serverPoint.getAffineY())));
            answer.addProperty("id", Base64.getEncoder().encodeToString(id));
            answer.addProperty("cid", Base64.getEncoder().encodeToString(id));
            answer.addProperty("ttml", TTML);
            Http.json(exchange, 200, answer.toString());
        } catch (Exception e) {
            Http.json(exchange, 400, "{\"error\":\"no P-521 public key\"}");
        }
    }

    private static BigInteger number(JsonObject request, String name) {
        return new BigInteger(1, Base64.getDecoder().decode(request.get(name).getAsString().getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] bytes66(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] fixed = new byte[66];
        int length = Math.min(raw.length, 66);
        System.arraycopy(raw, raw.length - length, fixed, 66 - length, length);
        return fixed;
    }
}
