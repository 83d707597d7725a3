// Part of the stand-in server (see StandIn): the app's back end (login, inbox, offline maps), a plain stand-in for its sign-in service.
package standin;

import com.sun.net.httpserver.HttpServer;

/** The app's back end under /api/: user and inbox. */
final class Backend {

    private Backend() {
    }

    static void register(HttpServer server, Data data) {
    }
}
