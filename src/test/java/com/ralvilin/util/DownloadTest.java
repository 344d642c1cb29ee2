/*
 * Tests Download and MultiDownloadNew against an HttpServer on a free localhost port that serves a
 * fixed random body. The handler honours a single "bytes=from-to" Range header with a 206 reply.
 * It returns 500 for a range that starts at failFrom, and throttles output while slow is set. Both
 * flags are volatile because the server thread reads them while the test thread sets them. Each
 * test gets a fresh server from serve, stopped again in stop.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

/** Downloads from a file served on this machine, with Range support. */
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final byte[] data = new byte[100003];
    private HttpServer server;
    private String url;
    private volatile boolean slow;
    /**
     * -1 never matches a request, since from is 0 without a Range header and a parsed start is not
     * negative.
     */
    private volatile int failFrom = -1;

    @Before
    public void serve() throws Exception {
        // A fixed seed makes the body identical on every run, so a failure reproduces.
        new Random(7).nextBytes(this.data);
        // Port 0 lets the system choose a free port; the url below reads the chosen port back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/sound.mp3", exchange -> {
            int from = 0;
            int to = this.data.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Only the two-ended form is parsed. For example, "bytes=10-19" gives from 10 and
                // to 19, so length becomes 10.
                String[] ends = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(ends[0]);
                to = Integer.parseInt(ends[1]);
            }
            // The failure is sent before any headers, as a 500 with -1, meaning no body.
            if (from == this.failFrom) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            int length = to - from + 1;
            // Without a Range the whole body goes out with 200; with one, it is 206 and only the
            // slice's length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes in 1024-byte chunks, with a shorter last chunk. A 10-byte range writes
                // once, with Math.min(1024, 10).
                for (int i = 0; i < length; i += 1024) {
                    out.write(this.data, from + i, Math.min(1024, length - i));
                    if (this.slow) {
                        // With slow set, each chunk costs 20 ms. Half the body is about 50002
                        // bytes, or 49 chunks, close to 1 s, which leaves stopRun time to act
                        // mid-transfer.
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                // the client stopped
            }
            exchange.close();
        });
        this.server.start();
        this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/sound.mp3";
    }

    @After
    public void stop() {
        // stop(0) closes at once, without waiting for exchanges that are still writing.
        this.server.stop(0);
    }

    @Test
    public void multiDownloadMergesItsPiecesAndDeletesThem() throws Exception {
        File pieces = this.tmp.newFolder("pieces");
        File dest = new File(this.tmp.getRoot(), "out/sound.mp3");
        MultiDownloadNew download = new MultiDownloadNew(3, this.url, dest.getPath(),
                pieces.getPath() + "/");
        // Checked before start, so the size must already be known once the object is built.
        assertEquals(this.data.length, download.getFileTotalSize());
        download.start();
        // join with a timeout does not fail by itself; the asserts that follow catch a download
        // that is still running.
        download.join(20000);
        assertEquals(100, download.getPercntInt());
        assertEquals(this.data.length, download.getFileDownloadTotal());
        assertArrayEquals(this.data, Files.readAllBytes(dest.toPath()));
        // Once merged, the piece files must all be gone.
        assertEquals(0, pieces.list().length);
    }

    /**
     * Runs a three-piece download that must end on its own within 5 s, short of 100 percent.
     */
    private void endsUnfinished(File dest) throws Exception {
        MultiDownloadNew download = new MultiDownloadNew(3, this.url, dest.getPath(),
                this.tmp.getRoot().getPath() + "/");
        download.start();
        download.join(5000);
        assertFalse(download.isAlive());
        assertTrue(download.getPercntInt() < 100);
    }

    @Test
    public void multiDownloadEndsUnfinishedWhenAPieceOrTheMergeFails() throws Exception {
        // Any range starting at this offset gets a 500. The destination must then not be created.
        this.failFrom = 33334;
        File dest = new File(this.tmp.getRoot(), "sound.mp3");
        endsUnfinished(dest);
        assertFalse(dest.exists());

        this.failFrom = -1;
        // A plain file named blocker stands where the destination's folder would be, so the merged
        // file cannot be written.
        endsUnfinished(new File(this.tmp.newFile("blocker"), "sound.mp3"));
    }

    @Test
    public void stopRunStopsBeforeTheEnd() throws Exception {
        this.slow = true;
        File dest = new File(this.tmp.getRoot(), "sound.mp3");
        MultiDownloadNew download = new MultiDownloadNew(2, this.url, dest.getPath(),
                this.tmp.getRoot().getPath() + "/");
        download.start();
        // Polls until the first bytes arrive, so stopRun lands during the transfer and not before
        // any request.
        while (download.getFileDownloadTotal() == 0) {
            Thread.sleep(50);
        }
        // The speed text is also the assert message, so a failure shows what was returned.
        assertTrue(download.getSpeed(), download.getSpeed().endsWith("B/s"));
        download.stopRun();
        download.join(5000);
        assertFalse(download.isAlive());
        assertTrue(download.getPercntInt() < 100);
        // A stopped download must leave no destination file.
        assertFalse(dest.exists());
    }

    @Test
    public void downloadsAWholeFileIntoNewFoldersAndClosesIt() throws Exception {
        // Folders a and b do not exist yet; the download is expected to create them.
        File dest = new File(this.tmp.getRoot(), "a/b/sound.mp3");
        Download download = new Download(1, this.url, dest.getPath());
        download.start();
        download.join(10000);
        assertTrue(download.isFlag());
        assertEquals(100, download.getPercent(), 0);
        assertEquals(this.data.length, download.getBytesum());
        assertArrayEquals(this.data, Files.readAllBytes(dest.toPath()));
        // /proc/self/fd lists this process's open descriptors on Linux. None of them may still
        // point at the finished file.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                assertFalse(dest.toPath().equals(Files.readSymbolicLink(fd)));
            }
        }
    }

    @Test
    public void givesUpWhereNothingListens() throws Exception {
        // Binding port 0 and then closing gives a port number with no listener on it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File dest = new File(this.tmp.getRoot(), "sound.mp3");
        Download download = new Download(1, 0, 99, "http://127.0.0.1:" + port + "/sound.mp3",
                dest.getPath());
        // run is called directly on the test thread, so it has returned before the asserts.
        download.run();
        assertFalse(download.isFlag());
        // File.length is 0 for a missing file too, so this holds whether or not the file was
        // created.
        assertEquals(0, dest.length());
    }
}
