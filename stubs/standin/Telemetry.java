// Part of the stand-in server (see StandIn): the SDK's telemetry servers, plain stand-ins that keep
// what they are sent so that it can be read back (GET on the same address):
// - the SQM record uploads: Demeter's records and the diagnostics (url.sqmConnectionQuality), the
//   connection records (url.sqmConnection) and the client record (url.sqmClient), each an XML list
//   (<sqmList>, <connectionList>, <clientList>) whose elements are the records;
// - the dialer id (url.dialerId) that names a client: one id an install (guid), numbered;
// - the JSON-log service (url.logService, ServerConfig LogServiceURL): a ticket for a log zip, which
//   is then uploaded to the ticket's logCollectorUrl under /telemetry/logcollector/.
// The SDK's analytics (ClientTracker) write into the SDK's log, which reaches the log collector.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** SQM and Demeter records, the dialer id, and the JSON-log tickets and uploads. */
final class Telemetry {

    /** The largest log zip a ticket allows, in bytes. */
    private static final long MAX_LOG_SIZE = 5 * 1024 * 1024;
    /** Seconds a ticket's upload address stays valid. */
    private static final long TICKET_SECONDS = 3600;

    /** The records kept for each record address, by the list element they came in. */
    private final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private final Map<String, String> listNames = new ConcurrentHashMap<>();
    /** The dialer id handed to each install. */
    private final Map<String, String> dialerIds = new ConcurrentHashMap<>();
    /** The ticket requests by ticket id, and the uploaded zips by ticket id. */
    private final Map<String, JsonObject> tickets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> logs = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicInteger installs = new AtomicInteger();

    private Telemetry() {
    }

    static void register(HttpServer server, Data data) {
        Telemetry telemetry = new Telemetry();
        for (String path : new String[] {"/telemetry/sqm/connectionquality", "/telemetry/sqm/connection", "/telemetry/sqm/client"})
            server.createContext(path, exchange -> telemetry.records(exchange, path));
        server.createContext("/telemetry/dialerid", telemetry::dialerId);
        server.createContext("/telemetry/logservice", telemetry::ticket);
        server.createContext("/telemetry/logcollector", telemetry::logCollector);
    }

    /**
     * POST: an XML list whose elements are records, kept in order (400 when it is no XML list).
     * GET: the records kept, in one list.
     */
    private void records(HttpExchange exchange, String path) throws IOException {
        List<String> kept = records.computeIfAbsent(path, p -> new ArrayList<>());
        if ("GET".equals(exchange.getRequestMethod())) {
            String list = listNames.getOrDefault(path, "sqmList");
            synchronized (kept) {
                Http.send(exchange, 200, "text/xml", "<" + list + ">" + String.join("", kept) + "</" + list + ">");
            }
            return;
        }
        List<String> received = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Http.bytes(exchange)));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    StringWriter record = new StringWriter();
                    transformer.transform(new DOMSource(node), new StreamResult(record));
                    received.add(record.toString());
                }
            }
            listNames.put(path, document.getDocumentElement().getTagName());
        } catch (Exception e) {
            Http.send(exchange, 400, "text/plain", "not an XML record list");
            return;
        }
        synchronized (kept) {
            kept.addAll(received);
        }
        Http.send(exchange, 200, "text/plain", "");
    }

    /** The dialer id of the install that the query's guid names: the customer's letters, "_" and a number. */
    private void dialerId(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        String guid = query.getOrDefault("guid", "");
        if (guid.isEmpty()) {
            Http.send(exchange, 400, "text/plain", "no guid");
            return;
        }
        String customer = query.getOrDefault("customer", "").replaceAll("[^A-Za-z0-9]", "");
        String id = dialerIds.computeIfAbsent(guid, g -> String.format("%s_%05d", customer, installs.incrementAndGet()));
        Http.send(exchange, 200, "application/text", id);
    }

    /**
     * A ticket for the log zip that the request describes (installId and logDump.size required):
     * 201 with the ticket id and where and how to upload; 400 in the log service's error shape.
     */
    private void ticket(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
            if (!"POST".equals(exchange.getRequestMethod()) || request.get("installId").getAsString().isEmpty()
                    || request.getAsJsonObject("logDump").get("size").getAsLong() > MAX_LOG_SIZE)
                throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", "INVALID_INPUT");
            error.addProperty("message", "installId and logDump.size within " + MAX_LOG_SIZE + " bytes are needed");
            error.addProperty("timestamp", Instant.now().toString());
            error.addProperty("status", "400");
            Http.json(exchange, 400, error.toString());
            return;
        }
        String ticketId = "T" + counter.incrementAndGet();
        tickets.put(ticketId, request);

        JsonObject headers = new JsonObject();
        headers.addProperty("content-type", "application/zip");
        JsonObject config = new JsonObject();
        config.addProperty("method", "PUT");
        config.add("headers", headers);
        JsonObject upload = new JsonObject();
        upload.addProperty("scheme", "http");
        upload.addProperty("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/telemetry/logcollector/" + ticketId);
        upload.addProperty("maxFileSize", MAX_LOG_SIZE);
        upload.addProperty("expires", Instant.now().getEpochSecond() + TICKET_SECONDS);
        upload.add("config", config);
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticketId", ticketId);
        ticket.addProperty("createdAt", Instant.now().toString());
        ticket.add("fileUpload", upload);
        Http.json(exchange, 201, ticket.toString());
    }

    /**
     * PUT /telemetry/logcollector/TICKET: the ticket's zip, kept (404 for an unknown ticket, 400 for
     * what is no zip). GET /telemetry/logcollector: the tickets with their requests and the names in
     * their zips; GET /telemetry/logcollector/TICKET: the zip.
     */
    private void logCollector(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String ticketId = path.startsWith("/telemetry/logcollector/") ? path.substring("/telemetry/logcollector/".length()) : "";
        if ("GET".equals(exchange.getRequestMethod())) {
            if (!ticketId.isEmpty()) {
                byte[] zip = logs.get(ticketId);
                Http.send(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
                return;
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<String, byte[]> log : logs.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("ticketId", log.getKey());
                item.add("request", tickets.get(log.getKey()));
                item.add("entries", entries(log.getValue()));
                list.add(item);
            }
            Http.json(exchange, 200, list.toString());
            return;
        }
        if (!tickets.containsKey(ticketId)) {
            Http.send(exchange, 404, "text/plain", "no such ticket");
            return;
        }
        byte[] zip = Http.bytes(exchange);
        if (zip.length > MAX_LOG_SIZE || entries(zip).size() == 0) {
            Http.send(exchange, 400, "text/plain", "not a log zip");
            return;
        }
        logs.put(ticketId, zip);
        Http.send(exchange, 200, "text/plain", "");
    }

    private static JsonArray entries(byte[] zip) {
        JsonArray names = new JsonArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names.add(entry.getName());
        } catch (IOException e) {
            return new JsonArray();
        }
        return names;
    }
}
