/*
 * Each test keeps its servers in fields and sets options either in the copied option file through
 * setOption or as -D properties before the start. It then checks the running process by raw GET,
 * by URL or through a direct SQLite connection, while the JDBC test instead configures the server
 * classes inside this JVM. The @AfterEach method stops whatever servers a test started and clears
 * the two system properties set in this JVM, so later tests start clean.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.util.SSLSecurity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings of the option file: JDBC and the ODBC stand-in with SQLite, the redirector,
 * the SSL and admin ports, and paths that need a Basic authorization.
 */
class ServerSettingsTest {
    @TempDir
    Path dir;
    ExampleServer server;
    ExampleServer other;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (other != null) other.stop();
        System.clearProperty("SYSTEM_DIR");
        System.clearProperty("JDBC_DRIVER");
    }

    private static int freePort() throws Exception {
        return ExampleServer.freePort();
    }

    private static String text(byte[] answer) {
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    void jdbcProxyReadsRowsAsMaps() throws Exception {
        ExampleServer example = new ExampleServer(dir.resolve("jdbc"));
        // the driver jar in BIN_DIR, named by JDBC_DRIVER
        Path jar = Paths.get(org.sqlite.JDBC.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, example.root.resolve("system/bin/sqlite-jdbc.jar"));
        // JDBC_DRIVER names the jar in system/bin and the driver class, separated by a comma.
        System.setProperty("JDBC_DRIVER", "sqlite-jdbc.jar,org.sqlite.JDBC");
        // Sets SYSTEM_DIR, the option file and the log in this JVM before the proxy is
        // initialized.
        example.configure();
        JdbcProxy.initialize();

        JdbcProxy db = new JdbcProxy();
        assertTrue(db.connect("jdbc:sqlite:" + dir.resolve("shop.db"), "", ""));
        assertTrue(db.execSQL("create table parcel (name TEXT, area DOUBLE, owners INTEGER, remark VARCHAR(20))"));
        assertTrue(db.execSQL("insert into parcel values ('Nord', 12.5, 2, null)"));
        assertTrue(db.execSQL("insert into parcel values ('Sud', 3.0, 1, 'x')"));
        assertTrue(db.executeSelect("select * from parcel order by name"));
        Hashtable nord = db.readNextRecord();
        assertEquals("Nord", nord.get("name"));
        assertEquals(12.5, nord.get("area"));
        // INTEGER columns come back as Long and DOUBLE columns as Double, so the expected values
        // are written as 2L and 12.5.
        assertEquals(2L, nord.get("owners"));
        // A Hashtable cannot hold null values, so a NULL column shows up as a missing key.
        assertNull(nord.get("remark"));
        assertEquals("x", db.readNextRecord().get("remark"));
        // null marks the end of the rows.
        assertNull(db.readNextRecord());
        db.disconnect();

        assertFalse(new JdbcProxy().connect("jdbc:nothing:" + dir, "", ""));
        // A URL that no driver accepts makes connect return false and puts DriverManager's "No
        // suitable driver" message into the server log.
        assertTrue(example.log().contains("No suitable driver"), example.log());
    }

    @Test
    void logToDbWritesTheLogThroughTheOdbcSource() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("log.db");
        try (Connection c = DriverManager.getConnection(url)) {
            // The log table is created beforehand with the columns that the server's rows are
            // checked against.
            c.createStatement().executeUpdate("create table gs_appserver_log (type TEXT, module TEXT, event_time TEXT, message TEXT)");
        }
        server = new ExampleServer(dir.resolve("logtodb"));
        server.setOption("AppServer", "LOG_TO_DB", "ON");
        server.options.add("ODBC_SOURCE=applog");
        // ODBC_SOURCE names the source, and jdbc.odbc.applog maps that name to the SQLite URL.
        server.options.add("jdbc.odbc.applog=" + url);
        server.start();
        server.awaitStarted();
        try (Connection c = DriverManager.getConnection(url)) {
            // The start message is matched by its prefix because the host name follows it.
            ResultSet rs = c.createStatement().executeQuery(
                "select type, module from gs_appserver_log where message like 'AppServer 1.9e started on host%'");
            assertTrue(rs.next());
            assertEquals("MESSAGE", rs.getString(1));
            assertEquals("APP", rs.getString(2));
        }
    }

    @Test
    void redirectorForwardsToTheOtherInstance() throws Exception {
        other = new ExampleServer(dir.resolve("target"));
        Files.writeString(other.root.resolve("system/www/page.html"), "<html>the other instance</html>");
        other.start();
        server = new ExampleServer(dir.resolve("front"));
        server.setOption("Redirector", "other", other.url());
        // a server that answers in chunks
        java.net.ServerSocket chunked = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket c = chunked.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
                while (!in.readLine().isEmpty());
                // The chunk size c is hex for 12, the length of "hello chunks", and the chunk of
                // size 0 ends the body.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nc\r\nhello chunks\r\n0\r\n\r\n".getBytes());
            } catch (IOException e) {
            }
        }).start();
        server.setOption("Redirector", "chunked", "http://127.0.0.1:" + chunked.getLocalPort());
        server.start();
        other.awaitStarted();
        server.awaitStarted();
        // The first path segment names the Redirector entry, and the rest, /page.html, is answered
        // by the other server.
        String answer = text(server.get("/other/page.html"));
        assertTrue(answer.startsWith("HTTP/1.0 200"), answer);
        assertTrue(answer.endsWith("<html>the other instance</html>"), answer);
        // all chunks come, the last one of size 0 too
        answer = text(server.get("/chunked/page"));
        chunked.close();
        // The assertion expects the chunk-size lines relayed with bare \n line ends, while the
        // data line keeps its \r\n.
        assertTrue(answer.endsWith("\nc\nhello chunks\r\n0\n\n"), answer);
    }

    @Test
    void sslAndAdminPortsServeTheSamePages() throws Exception {
        server = new ExampleServer(dir.resolve("ssl"));
        Path keystore = server.root.resolve("user/ssl/keystore");
        Files.createDirectories(keystore.getParent());
        // keytool writes a self-signed RSA key under the alias default, the name the log then
        // reports as cert.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
            "-genkeypair", "-alias", "default", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
            "-keystore", keystore.toString(), "-storepass", "<keystore-password>", "-keypass", "<keystore-password>")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int ssl = freePort();
        int admin = freePort();
        server.options.add("SSL_PORT=" + ssl);
        server.options.add("ADMIN_PORT=" + admin);
        server.start();
        server.awaitLog("AdminServer started on port " + admin);
        assertTrue(server.log().contains("SSLServer started on port " + ssl + " (cert=default)"), server.log());

        SSLSecurity.deactivateServerAuthentication();
        byte[] page = Files.readAllBytes(server.root.resolve("system/www/index.html"));
        for (String url : new String[] {"https://127.0.0.1:" + ssl, "http://127.0.0.1:" + admin}) {
            try (java.io.InputStream in = new URL(url + "/index.html").openStream()) {
                // Both the SSL port and the plain admin port must return index.html unchanged.
                assertEquals(new String(page), new String(in.readAllBytes()), url);
            }
        }
    }

    @Test
    void protectedPathsNeedBasicAuthorization() throws Exception {
        server = new ExampleServer(dir.resolve("auth"));
        Files.createDirectories(server.root.resolve("system/www/swms"));
        Files.writeString(server.root.resolve("system/www/swms/map.html"), "map");
        server.start();
        server.awaitStarted();
        String refused = text(server.get("/swms/map.html"));
        assertTrue(refused.startsWith("HTTP/1.0 401"), refused);
        assertTrue(refused.contains("WWW-Authenticate: Basic"), refused);
        String basic = Base64.getEncoder().encodeToString("shop:shop".getBytes());
        // get joins the header lines as given, so each one must end in \r\n itself.
        String answer = text(server.get("/swms/map.html", "Authorization: Basic " + basic + "\r\n"));
        assertTrue(answer.startsWith("HTTP/1.0 200"), answer);
        assertTrue(answer.endsWith("map"), answer);
        // Paths outside swms stay open without authorization.
        assertTrue(text(server.get("/index.html")).startsWith("HTTP/1.0 200"));
    }
}
