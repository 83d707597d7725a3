// Part of the stand-in server (see StandIn): the hotspot finder.
package standin;

import com.sun.net.httpserver.HttpServer;

/** The hotspot finder under /hotspot-finder/. */
final class Finder {

    private Finder() {
    }

    static void register(HttpServer server, Data data) {
    }
}
