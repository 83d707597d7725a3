// Part of the stand-in server (see StandIn): a hotspot's captive portal and the SDK's internet check.
package standin;

import com.sun.net.httpserver.HttpServer;

/** The captive portal and the internet check. */
final class Portal {

    private Portal() {
    }

    static void register(HttpServer server, Data data) {
    }
}
