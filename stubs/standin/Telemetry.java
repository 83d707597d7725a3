// Part of the stand-in server (see StandIn): the SDK's telemetry servers (Demeter, SQM, logs, analytics).
package standin;

import com.sun.net.httpserver.HttpServer;

/** Telemetry uploads, kept to be read back. */
final class Telemetry {

    private Telemetry() {
    }

    static void register(HttpServer server, Data data) {
    }
}
