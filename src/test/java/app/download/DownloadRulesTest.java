/*
 * Runs DownloadManager against a local HttpServer with three paths: /stall cuts its first answer
 * short and serves a resume from the Range offset, or whole with ?whole; /file sends the body;
 * /nosize sends it chunked. Each test queues DatabaseSpec entries, waits for the listener's event
 * strings, then compares the saved bytes with the body.
 */
package app.download;

import static com.ixrerex.sportdv.AppTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DownloadTask and DownloadManager against a local server that can stall, resume and leave out the
 * size.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Filled from seed 7, so every run serves the same 10000 bytes to compare against.
     */
    private final byte[] body = new byte[10000];
    /**
     * The Range header of each /stall request in order, showing where a retry resumed.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final DownloadEvents listener = new DownloadEvents();
    private final List<String> events = listener.events;
    private HttpServer server;
    private File dir;
    private DownloadManager manager;

    @Before
    public void start() throws IOException {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the sleeping /stall handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // the first answer stops after 4096 bytes for longer than the read timeout; a resume gets the rest
        server.createContext("/stall", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Every /stall request must carry Range; non-digits are stripped, so bytes=4096- gives
            // 4096.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            if (from == 0) {
                // The headers promise all 10000 bytes, so the short body looks like a stall, not
                // an end.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, 4096);
                exchange.getResponseBody().flush();
                sleep(7000);
                exchange.close();
            } else if (exchange.getRequestURI().getQuery() == null) {
                // From 4096 this is a 206 with the last 5904 bytes.
                send(exchange, 206, Arrays.copyOfRange(body, from, body.length), body.length - from);
            } else {
                // "?whole": the resume is answered with the whole file, as a server without ranges does
                send(exchange, 200, body, body.length);
            }
        });
        server.createContext("/file", exchange -> send(exchange, 200, body, body.length));
        // chunked: no Content-Length
        server.createContext("/nosize", exchange -> send(exchange, 200, body, 0));
        server.start();
        dir = Files.createTempDirectory("dl").toFile();
        manager = new DownloadManager();
        manager.setCallbackListener(listener);
    }

    @After
    public void stop() {
        // Cancels whatever the test left running before the server goes away.
        manager.exitDownload();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, byte[] data, long length) throws IOException {
        // HttpServer treats length 0 as chunked; closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the handler thread.
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean has(String event) {
        return events.contains(event);
    }

    @Test
    public void aStalledDownloadIsRetriedFromWhereItStopped() throws IOException {
        manager.downloadFile(new DatabaseSpec("a.bin", url("/stall"), dir.getPath()));
        waitFor("the resumed download", 40, () -> has("done a.bin " + new File(dir, "a.bin").getPath()));
        // Two requests only: from 0, then from 4096 where the stall cut off; and one start despite
        // the retry.
        assertEquals(Arrays.asList("bytes=0-", "bytes=4096-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals(1, events.stream().filter(e -> e.startsWith("start")).count());

        // The resume gets the whole file with a 200, so the saved file must equal the body rather
        // than 4096 bytes followed by the whole file.
        manager.downloadFile(new DatabaseSpec("w.bin", url("/stall?whole"), dir.getPath()));
        waitFor("the download resumed from a server without ranges", 40, () -> has("done w.bin " + new File(dir, "w.bin").getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "w.bin").toPath()));
    }

    @Test
    public void aNameTakenIsRenamedAndAMissingSizeNeedsAKnownOne() throws IOException {
        Files.write(new File(dir, "b.jpg").toPath(), new byte[]{1});
        // b.jpg already exists, so the download lands in b(1).jpg and the one-byte file stays.
        manager.downloadFile(new DatabaseSpec("b.jpg", url("/file"), dir.getPath()));
        waitFor("the renamed file", () -> has("done b.jpg " + new File(dir, "b(1).jpg").getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "b(1).jpg").toPath()));
        assertEquals(1, new File(dir, "b.jpg").length());

        // No Content-Length and no known size fails; setLocalFileSize supplies 10000 for the next
        // one.
        manager.downloadFile(new DatabaseSpec("c", url("/nosize"), dir.getPath()));
        waitFor("the download without a size to fail", () -> has("fail c"));
        DatabaseSpec known = new DatabaseSpec("d", url("/nosize"), dir.getPath());
        known.setLocalFileSize(body.length);
        manager.downloadFile(known);
        waitFor("the download with a known size", () -> has("done d " + new File(dir, "d").getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "d").toPath()));

        File notADir = new File(dir, "d");
        // d is now a file, so no directory can be made under it and e fails.
        manager.downloadFile(new DatabaseSpec("e", url("/file"), new File(notADir, "sub").getPath()));
        waitFor("the download without a cache file to fail", () -> has("fail e"));
    }

    @Test
    public void aDuplicateNameIsRefusedAndExitCancels() {
        manager.downloadFile(new DatabaseSpec("e.bin", url("/stall"), dir.getPath()));
        // The same name while e.bin is in hand is refused, so only one start and one cancel appear
        // and no file is left.
        manager.downloadFile(new DatabaseSpec("e.bin", url("/file"), dir.getPath()));
        waitFor("the start", () -> has("start e.bin"));
        manager.exitDownload();
        waitFor("the cancel", 30, () -> has("cancel e.bin"));
        assertEquals(Arrays.asList("start e.bin", "cancel e.bin"), events);
        assertTrue(!new File(dir, "e.bin").exists());

        // two running and one waiting: after the exit the waiting one can be queued again
        manager.downloadFile(new DatabaseSpec("f.bin", url("/stall"), dir.getPath()));
        manager.downloadFile(new DatabaseSpec("g.bin", url("/stall"), dir.getPath()));
        manager.downloadFile(new DatabaseSpec("h.bin", url("/file"), dir.getPath()));
        // Both starts make sure h.bin is the one left waiting when exit is called.
        waitFor("two starts", () -> has("start f.bin") && has("start g.bin"));
        manager.exitDownload();
        manager.downloadFile(new DatabaseSpec("h.bin", url("/file"), dir.getPath()));
        // Done with its path shows the second h.bin was accepted and ran to the end.
        waitFor("the waiting one queued again", 30, () -> has("done h.bin " + new File(dir, "h.bin").getPath()));
    }
}
