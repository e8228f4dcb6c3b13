/*
 * Drives ResumableDownload.download against a local JDK HttpServer in which each path imitates one
 * server behaviour: plain or ranged delivery, a rejected range, a server error, a mismatched
 * Content-Range, a redirect, and a missing or wrong length. Each test gets a fresh server on a
 * free port and a target file in a temporary folder. Several tests first seed the target with a
 * partial file to exercise resuming. The outcomes checked are a complete file, an IOException that
 * keeps the partial file, or a SecurityException that deletes it.
 */
package com.renravel.grade6english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResumableDownloadTest {
    /**
     * A patterned body, rather than zeros, makes any shifted or repeated region fail the byte
     * comparison; byte 9 is (byte) 279, which is 23.
     */
    private static final byte[] BODY = new byte[5000];
    private static final int PARTIAL = 1000;

    static {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31);
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private File target;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::respond);
        server.start();
        target = new File(folder.getRoot(), "bundle.zip");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void respond(HttpExchange exchange) throws IOException {
        final String range = exchange.getRequestHeaders().getFirst("Range");
        // Keeps only the digits, so the open-ended "bytes=1000-" gives 1000.
        final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        int status = 200;
        byte[] body = BODY;
        switch (exchange.getRequestURI().getPath()) {
            case "/bundle.zip":
                // Honours a Range request as a server should.
                if (range != null) {
                    status = 206;
                    // For a start of 1000 this sends bytes 1000 to 4999 with "bytes
                    // 1000-4999/5000".
                    body = Arrays.copyOfRange(BODY, from, BODY.length);
                    exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length);
                }
                break;
            case "/rejects-range.zip":
                // Without a Range header this path serves the plain 200 body, so a download that
                // restarts from zero after the 416 still succeeds.
                if (range != null) status = 416;
                break;
            case "/busy.zip":
                status = 503;
                break;
            case "/wrong-range.zip":
                status = 206;
                // Claims the body starts at 0 even though the client asked to resume at 1000, so
                // appending it would duplicate the first 1000 bytes.
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-4999/5000");
                break;
            case "/moved.zip":
                status = 302;
                // The test expects this redirect to be refused, not followed, even though it
                // points at a valid path.
                exchange.getResponseHeaders().set("Location", "/bundle.zip");
                break;
            case "/no-length.zip":
                // A zero length makes the server send the body chunked, without Content-Length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(BODY);
                }
                return;
            case "/longer.zip":
                // Announces 10 bytes, then sends the whole body chunked.
                exchange.getResponseHeaders().set("Content-Length", "10");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(BODY);
                }
                return;
            default:
                status = 404;
        }
        // Length -1 sends the status with no body at all.
        if (status >= 300) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Leaves the first 1000 bytes in place, as an interrupted download would.
     */
    private void writePartial() throws IOException {
        Files.write(target.toPath(), Arrays.copyOf(BODY, PARTIAL));
    }

    @Test
    public void downloadsTheWholeFileWithProgress() throws Exception {
        final List<long[]> progress = new ArrayList<>();
        ResumableDownload.download(url("/bundle.zip"), target, BODY.length,
            (downloaded, total) -> progress.add(new long[] {downloaded, total}));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // The first callback reports (0, 5000) before any data arrives, and the last reports
        // (5000, 5000).
        assertArrayEquals(new long[] {0, BODY.length}, progress.get(0));
        assertArrayEquals(new long[] {BODY.length, BODY.length}, progress.get(progress.size() - 1));
    }

    @Test
    public void resumesAPartialFileOrRestartsOnceWhenTheRangeIsRejected() throws Exception {
        // Both paths start from the same seeded file: bundle.zip answers 206 with the missing
        // tail, while rejects-range.zip answers 416, so the download must restart once and still
        // end with all 5000 bytes.
        for (String path : new String[] {"/bundle.zip", "/rejects-range.zip"}) {
            writePartial();
            ResumableDownload.download(url(path), target, BODY.length);
            assertArrayEquals(path, BODY, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void serverErrorKeepsThePartialFileForALaterResume() throws Exception {
        writePartial();
        // A 503 raises a plain IOException, and the 1000 seeded bytes stay for a later resume.
        assertThrows(IOException.class, () -> ResumableDownload.download(url("/busy.zip"), target, BODY.length));
        assertEquals(PARTIAL, target.length());
    }

    @Test
    public void unsafeResponsesAreRefusedAndTheFileDeleted() throws Exception {
        // Each pair is a path and the expected size passed to download; bundle.zip with 4999 is a
        // correct server whose total disagrees with the expected size.
        final Object[][] cases = {
            {"/wrong-range.zip", BODY.length},
            {"/no-length.zip", BODY.length},
            {"/bundle.zip", BODY.length - 1},
            {"/moved.zip", BODY.length},
            {"/longer.zip", BODY.length},
        };
        for (Object[] refused : cases) {
            writePartial();
            assertThrows((String) refused[0], SecurityException.class,
                () -> ResumableDownload.download(url((String) refused[0]), target, (int) refused[1]));
            // After each refusal the whole target, seeded bytes included, must be gone.
            assertFalse((String) refused[0], target.exists());
        }
    }
}
