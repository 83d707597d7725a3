// Part of the stand-in server (see StandIn): the SDK's command-and-control server, a plain stand-in.
package standin;

import com.sun.net.httpserver.HttpServer;

/** Command-and-control: hello, ack and its jobs. */
final class Cnc {

    private Cnc() {
    }

    static void register(HttpServer server, Data data) {
    }
}
