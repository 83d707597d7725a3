package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in server (stubs/standin) on the port that the app's settings name, for one test
 * class: {@code @ClassRule public static StandInRule standIn = new StandInRule();}. Test JVMs that
 * run side by side take turns through a lock file, as they all need that one port.
 */
public class StandInRule extends ExternalResource {

    private RandomAccessFile lockFile;
    private FileLock lock;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "hotspotflat-standin.lock"), "rw");
        lock = lockFile.getChannel().lock();
        server = StandIn.start(StandIn.PORT, Paths.get(StandIn.DATA));
    }

    @Override
    protected void after() {
        try {
            server.stop(0);
            lock.release();
            lockFile.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
