// Part of the stand-in server (see StandIn): the SDK's Themis look-up and key-exchange servers.
package standin;

import com.sun.net.httpserver.HttpServer;

/** Themis look-ups answered from the hotspots. */
final class Themis {

    private Themis() {
    }

    static void register(HttpServer server, Data data) {
    }
}
