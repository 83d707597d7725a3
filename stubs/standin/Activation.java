// Part of the stand-in server (see StandIn): the SDK's activation server, a plain stand-in.
package standin;

import com.sun.net.httpserver.HttpServer;

/** Activation and the resources it hands out. */
final class Activation {

    private Activation() {
    }

    static void register(HttpServer server, Data data) {
    }
}
