/*
 * Runs a JDK HttpServer on a free loopback port, serving 5000 known bytes at /level.bin, and
 * checks URLDownloader's numeric states. The states are 0 before any download, 2 after a complete
 * one, 3 for a path the server lacks, and 4 for a string that cannot be opened as a URL. Downloads
 * run in the background, so finish() polls isBusy before reading the state.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads from a server of the test's own on the loopback address. */
public class URLDownloaderTest {
    /**
     * Refilled before each test with the low eight bits of each index, giving a pattern a
     * truncated or shifted copy would not match.
     */
    private static final byte[] LEVEL = new byte[5000];
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String address;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < LEVEL.length; i++) {
            LEVEL[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/level.bin", exchange -> {
            // Announcing the exact length gives the downloader a Content-Length to report as
            // totalSize.
            exchange.sendResponseHeaders(200, LEVEL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(LEVEL);
            }
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static int finish(URLDownloader downloader) throws InterruptedException {
        // Polls every 10 ms for about ten seconds; a downloader still busy then returns its
        // current state, and the test fails instead of hanging.
        for (int waited = 0; downloader.isBusy() && waited < 10000; waited += 10) {
            Thread.sleep(10);
        }
        return downloader.getState();
    }

    @Test
    public void downloadsAFile() throws Exception {
        URLDownloader downloader = new URLDownloader();
        assertEquals(0, downloader.getState());
        File saved = folder.newFile("level.bin");
        downloader.downloadFileFromURL(address + "/level.bin", saved.getPath());
        // Either still busy or already done, since a small download can finish before this line.
        assertTrue(downloader.isBusy() || downloader.getState() == 2);
        assertEquals(2, finish(downloader));
        assertArrayEquals(LEVEL, Files.readAllBytes(saved.toPath()));
        // totalSize matches the announced length, and the downloaded count shows the body arrived
        // in full.
        assertEquals(LEVEL.length, downloader.totalSize);
        assertEquals(LEVEL.length, downloader.getDownloadedSize());
    }

    @Test
    public void failuresAreStates() throws Exception {
        URLDownloader downloader = new URLDownloader();
        String target = new File(folder.getRoot(), "missing.bin").getPath();
        // No context is registered for /missing.bin, so the server answers 404.
        downloader.downloadFileFromURL(address + "/missing.bin", target);
        assertEquals(3, finish(downloader));
        // The same downloader is reused; a path with no scheme fails with state 4.
        downloader.downloadFileFromURL("level.bin", target);
        assertEquals(4, finish(downloader));
    }
}
