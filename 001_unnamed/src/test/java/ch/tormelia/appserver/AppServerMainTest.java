/*
 * Starts the app server as a separate process on a copied example directory and checks it from
 * outside: its start log, the exit status for a missing option file, the files it serves over GET,
 * and shutdown by a console command. One server started in @BeforeAll serves the tests that only
 * read from it; tests that need their own start or exit make another ExampleServer in a sibling
 * subdirectory.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppServerMainTest {
    @TempDir
    static Path dir;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("running"));
        // The file is in place before the server starts, so the GET test can compare the served
        // bytes with it.
        Files.write(server.root.resolve("system/www/logo.gif"), new byte[] {'G', 'I', 'F', '8', '9', 'a', 0, 1, 2});
        server.start();
        server.awaitStarted();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void startLogsOptionsModulesAndServices() throws Exception {
        String log = server.log();
        assertTrue(log.contains("HTTP_PORT is " + server.port), log);
        assertTrue(log.contains("USER_DIR is " + server.root.resolve("user")), log);
        assertTrue(log.contains("module Internal 1.0b"), log);
        assertTrue(log.contains("registered HTTP-POST services ..."), log);
        assertTrue(log.contains("Internal (module=Internal)"), log);
    }

    @Test
    void missingOptionFileIsReported() throws Exception {
        ExampleServer other = new ExampleServer(dir.resolve("nooptions"));
        Process p = other.start("missing.opt");
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(other.console().contains("unable to find option file /options/missing.opt"), other.console());
        // Only the low 8 bits of an exit status reach the parent process on common platforms, so
        // 3500 is checked as 3500 & 0xff = 172.
        assertEquals(3500 & 0xff, p.exitValue());
    }

    @Test
    void getServesFilesByTypeAndRefusesOthers() throws Exception {
        byte[] gif = server.get("/logo.gif");
        // ISO-8859-1 maps each byte to exactly one char, so the index of the blank line in this
        // string is also the byte offset where the body starts.
        String head = new String(gif, StandardCharsets.ISO_8859_1);
        assertTrue(head.startsWith("HTTP/1.0 200"), head);
        assertTrue(head.contains("Content-Type: image/gif"), head);
        byte[] body = Arrays.copyOfRange(gif, head.indexOf("\r\n\r\n") + 4, gif.length);
        assertArrayEquals(Files.readAllBytes(server.root.resolve("system/www/logo.gif")), body);

        assertTrue(new String(server.get("/index.html"), StandardCharsets.UTF_8).contains("Content-Type: text/html"));
        assertTrue(new String(server.get("/missing.html"), StandardCharsets.UTF_8).startsWith("HTTP/1.0 404"));
        // A path that climbs out of www with ".." gets a 404, just as a missing file does.
        assertTrue(new String(server.get("/www/../../system/options/appserver.opt"), StandardCharsets.UTF_8)
            .startsWith("HTTP/1.0 404"));
    }

    @Test
    void terminateStopsTheServerThroughTheShutdownHook() throws Exception {
        ExampleServer other = new ExampleServer(dir.resolve("terminate"));
        Process p = other.start();
        try {
            other.awaitStarted();
            OutputStream in = p.getOutputStream();
            in.write("TERMINATE\n".getBytes(StandardCharsets.US_ASCII));
            in.flush();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(3501 & 0xff, p.exitValue());
            String log = other.log();
            int shutdown = log.indexOf("processing shutdown request ...");
            // The shutdown message must come before "server stopped.", which shows that the stop
            // ran through the shutdown path.
            assertTrue(shutdown >= 0 && shutdown < log.indexOf("server stopped."), log);
        } finally {
            other.stop();
        }
    }
}
