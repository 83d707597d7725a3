// Part of the stand-in server (see StandIn): the SDK's command-and-control server, a plain stand-in.
// It asks for no API key. A hello gets a CnC token and the jobs the device still has to do: the
// service-config job with data.txt's [serviceconfig] URL set, on this machine, and, while the SDK is
// not active, the device-activate job that the activation looks up.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Command-and-control: hello, ack and its jobs. */
final class Cnc {

    /** Seconds until the device's next periodic hello. */
    private static final long NEXT_POLL = 3600;

    private final Data data;
    private final AtomicLong counter = new AtomicLong();
    /** The ids of the jobs that a device (by its CnC token) acknowledged as done. */
    private final Map<String, Set<String>> done = new ConcurrentHashMap<>();

    private Cnc(Data data) {
        this.data = data;
    }

    static void register(HttpServer server, Data data) {
        Cnc cnc = new Cnc(data);
        server.createContext("/cnc/hello", cnc::hello);
        server.createContext("/cnc/ack", cnc::ack);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void hello(HttpExchange exchange) throws IOException {
        JsonObject hello = Http.jsonRequest(exchange);
        if (hello == null || text(hello, "installerId").isEmpty()) {
            Http.json(exchange, 400, "{\"statusCode\":400,\"status\":\"bad request\"}");
            return;
        }
        String token = text(hello, "cncToken");
        if (token.isEmpty())
            token = "cnc-" + text(hello, "installerId") + "-" + counter.incrementAndGet();
        Set<String> jobsDone = done.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet());

        JsonObject urls = new JsonObject();
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        for (Map<String, String> row : data.rows("serviceconfig"))
            urls.addProperty(row.get("name"), base + row.get("path"));

        JsonArray jobs = new JsonArray();
        if (!jobsDone.contains(token + "-service-config"))
            jobs.add(job(token + "-service-config", "service-config", "config", urls));
        if (!"active".equals(text(hello, "status")))
            jobs.add(job(token + "-device-activate", "device-activate", "device", urls));

        JsonObject answer = new JsonObject();
        answer.addProperty("cncToken", token);
        answer.addProperty("messageId", "msg-" + counter.incrementAndGet());
        answer.addProperty("nextPoll", NEXT_POLL);
        answer.addProperty("statusCode", 200);
        answer.addProperty("version", 1);
        answer.add("jobs", jobs);
        Http.json(exchange, 200, answer.toString());
    }

    private static JsonObject job(String id, String command, String type, JsonObject data) {
        JsonObject job = new JsonObject();
        job.addProperty("id", id);
        job.addProperty("command", command);
        job.addProperty("type", type);
        job.add("data", data);
        return job;
    }

    /** A message ack confirms the hello; a job ack reports the jobs' results, the done ones not handed out again. */
    private void ack(HttpExchange exchange) throws IOException {
        JsonObject ack = Http.jsonRequest(exchange);
        String type = ack == null ? "" : text(ack, "ackType");
        if (!type.equals("message") && !type.equals("job")) {
            Http.json(exchange, 400, "{\"statusCode\":400,\"status\":\"bad request\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        if (type.equals("job")) {
            JsonArray ids = new JsonArray();
            Set<String> jobsDone = done.computeIfAbsent(text(ack, "cncToken"), t -> ConcurrentHashMap.newKeySet());
            JsonElement results = ack.get("jobStatus");
            if (results != null && results.isJsonArray()) {
                for (JsonElement result : results.getAsJsonArray()) {
                    String id = text(result.getAsJsonObject(), "jobId");
                    ids.add(id);
                    if (text(result.getAsJsonObject(), "status").equals("success"))
                        jobsDone.add(id);
                }
            }
            answer.add("jobIds", ids);
        }
        answer.addProperty("messageId", text(ack, "messageId"));
        answer.addProperty("status", "success");
        answer.addProperty("statusCode", 200);
        answer.addProperty("version", 1);
        Http.json(exchange, 200, answer.toString());
    }
}
