// Part of the stand-in server (see StandIn): the speed-test servers that the SDK's profile
// (ConnectionsProfiler.XML) names. GET /speedtest/download?size=N sends N bytes; POST
// /speedtest/upload takes the upload to its end and answers with the number of bytes it took.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The speed test's download file and upload. */
final class SpeedTest {

    private SpeedTest() {
    }

    static void register(HttpServer server, Data data) {
        server.createContext("/speedtest/download", SpeedTest::download);
        server.createContext("/speedtest/upload", SpeedTest::upload);
    }

    /** Any bytes, as many as the size parameter asks for. */
    private static void download(HttpExchange exchange) throws IOException {
        long size;
        try {
            size = Long.parseLong(Http.query(exchange).getOrDefault("size", ""));
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size <= 0) {
            Http.send(exchange, 400, "text/plain; charset=utf-8", "size: the number of bytes to send");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
        } catch (IOException e) {
            // The client stopped reading: its time was up or the test was cancelled.
        }
    }

    /** Reads the multipart upload to its end and counts it. */
    private static void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Http.send(exchange, 405, "text/plain; charset=utf-8", "POST the upload");
            return;
        }
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
            }
            Http.send(exchange, 200, "text/plain; charset=utf-8", total + " bytes");
        } catch (IOException e) {
            // The client hung up, as it does once its upload time is over.
            exchange.close();
        }
    }
}
