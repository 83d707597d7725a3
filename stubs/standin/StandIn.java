// Stand-in server for what the app and its SDK talk to and what can't be had here: the app's back
// end, the hotspot finder, the SDK's command-and-control, activation, captive portal, speed-test,
// telemetry and Themis servers. One JDK HttpServer on this machine answers for all of them, each
// answer computed from the request and from data.txt beside this file.
// Start: bash stubs/standin/run.sh [PORT]  (the app's and the SDK's settings point at 127.0.0.1:8080).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/** Starts the stand-ins on one port of this machine. */
public final class StandIn {

    /** The port that the app's and the SDK's settings name. */
    public static final int PORT = 8080;

    /** The data file, relative to the project's folder. */
    public static final String DATA = "stubs/standin/data.txt";

    private StandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DATA);
        start(port, data);
        System.out.println("stand-ins listening on http://127.0.0.1:" + port + "/ with " + data);
    }

    /** Starts every stand-in on the port, answering from the data file; stop it with stop(0). */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Data data = Data.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        Backend.register(server, data);
        OfflineMaps.register(server, data);
        Finder.register(server, data);
        Cnc.register(server, data);
        Activation.register(server, data);
        Portal.register(server, data);
        SpeedTest.register(server, data);
        Telemetry.register(server, data);
        Themis.register(server, data);
        server.start();
        return server;
    }
}
