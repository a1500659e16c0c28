/*
 * Checks ExtToolManager against a cache folder under the app's data directory. Records in xf.cache
 * are read back by name and range. A submit that matches a running task makes no second request.
 * initCache refuses to wipe while a task runs. The second test uses a local socket that accepts
 * connections and never answers, so each submitted task stays running and each request it makes
 * shows up as one accepted socket.
 */
package app.download2;

import static com.ixrerex.sportdv.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.AppContext;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ExtToolManager's records in xf.cache, its refusal of a running duplicate and its cache wipe.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtToolRulesTest {

    private final AppContext host = new AppContext(RuntimeEnvironment.getApplication());
    /**
     * Both tests use this folder, and xf.cache lives directly in it.
     */
    private final File cache = new File(host.dataDir, "cache");

    @Test
    public void recordsAreReadBackByNameAndSize() throws Exception {
        cache.mkdirs();
        // Each record is folder;;name;;key;;width;;height. The empty, short and cut-off lines sit
        // between A and C, so finding C shows that reading goes on past them.
        Files.write(new File(cache, "xf.cache").toPath(), Arrays.asList(
                cache + ";;A.JPG;;A.JPG_100x100.jpg;;100;;100",
                "",
                "short",
                cache + ";;B.JPG;;B.JP",
                cache + ";;C.JPG;;C.JPG_200x200.jpg;;200;;200"));
        ExtToolManager manager = new ExtToolManager(host);
        // With a name only, no record is found for A; with 100x100 it is found, and with 320x180
        // it is not, so the range is part of the match.
        ExtTask found = manager.findRecord(new ExtTask(manager, "A.JPG", "", "", "", ""));
        assertNull(found);
        found = manager.findRecord(probe(manager, "A.JPG", 100, 100));
        assertNotNull(found);
        assertTrue(found.getKey().contains("A.JPG_100x100.jpg"));
        assertNull(manager.findRecord(probe(manager, "A.JPG", 320, 180)));
        // C is found by name alone even though it comes after the unreadable lines.
        assertNotNull(manager.findRecord(new ExtTask(manager, "C.JPG", "", "", "", "")));
    }

    /**
     * Builds a lookup task that carries only a name and a width-by-height range.
     */
    private static ExtTask probe(ExtToolManager manager, String name, int width, int height) {
        ExtTask task = new ExtTask(manager, name, "", "", "", "");
        task.setRange(width, height);
        return task;
    }

    @Test
    public void aRunningDuplicateIsRefusedAndTheCacheKeptUntilStopped() throws Exception {
        List<Socket> asked = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Each connection is kept open and never answered, so the task that made
                        // it stays running.
                        asked.add(silent.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            ExtToolManager manager = new ExtToolManager(host);
            File old = new File(cache, "old.jpg");
            assertTrue(old.createNewFile());
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/A.JPG";
            // The second call repeats the first call's name and 100x100 range and must be refused.
            // The third differs only in range and counts as a separate task, so exactly two
            // connections are expected.
            manager.submitWithRange(100, 100, "A.JPG", url, "", "");
            manager.submitWithRange(100, 100, "A.JPG", url, "", "");
            manager.submitWithRange(200, 200, "A.JPG", url, "", "");
            waitFor("the requests", () -> asked.size() == 2);
            // Gives a refused duplicate time to connect late, so the count of two is final rather
            // than a race.
            Thread.sleep(500);
            assertEquals(2, asked.size());
            assertTrue(manager.isRunning("A.JPG", 100, 100));
            // -1 comes back while a task runs, and old.jpg must survive. After stop the same call
            // returns 0, deletes the file and leaves xf.cache empty.
            assertEquals(-1, manager.initCache());
            assertTrue(old.exists());
            manager.stop();
            assertFalse(manager.isRunning("A.JPG", 100, 100));
            assertEquals(0, manager.initCache());
            assertFalse(old.exists());
            assertEquals(0, new File(cache, "xf.cache").length());
        }
    }
}
