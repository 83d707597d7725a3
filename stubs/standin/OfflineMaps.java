// Part of the stand-in server (see StandIn): the app's back end for offline maps.
package standin;

import com.sun.net.httpserver.HttpServer;

/** The back end's offline maps under /api/offlinemaps/. */
final class OfflineMaps {

    private OfflineMaps() {
    }

    static void register(HttpServer server, Data data) {
    }
}
