// Part of the stand-in server (see StandIn): the speed-test servers.
package standin;

import com.sun.net.httpserver.HttpServer;

/** The speed test's download file and upload. */
final class SpeedTest {

    private SpeedTest() {
    }

    static void register(HttpServer server, Data data) {
    }
}
