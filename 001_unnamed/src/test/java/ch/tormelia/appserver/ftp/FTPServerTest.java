/*
 * Starts one ExampleServer with its FTP server on a free loopback port and drives it with the
 * Apache Commons Net FTPClient. The server, its root and the port are static and shared by every
 * test, while each test opens its own control connection through connect() and disconnects it
 * itself. The tests check the reply codes of logins and commands, and transfers in passive and
 * active mode. Uploads land under data/upload/<user> and downloads come from data/download/<user>.
 * The last test checks that two sessions keep their own login, parameters and passive listener.
 */
package ch.tormelia.appserver.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FTPServerTest {
    /**
     * Because the field is static, JUnit makes one directory for the whole class, so the server
     * root and its files persist across tests.
     */
    @TempDir
    static Path dir;
    static ExampleServer server;
    static int ftpPort;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("ftp"));
        ftpPort = ExampleServer.freePort();
        // The FTP options are added before start() so that the server process starts with the FTP
        // server on this port and host.
        server.options.add("FTP_SERVER=ON");
        server.options.add("FTP_PORT=" + ftpPort);
        server.options.add("FTP_HOST=127.0.0.1");
        // The GeoShopServer LOAD_USER option names the guest user and the script that loads it;
        // the login test depends on it to accept guest.
        server.setOption("GeoShopServer", "LOAD_USER", "guest,load_user");
        server.start();
        // Blocks until the log shows the start line for this exact port, so no test connects
        // before the listener is open.
        server.awaitLog("FTPServer started on port " + ftpPort);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Each call opens a fresh control connection; the caller must log in and disconnect.
     */
    private static FTPClient connect() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", ftpPort);
        return ftp;
    }

    @Test
    void loginNeedsTheRightPasswordAndAPrivilege() throws Exception {
        FTPClient ftp = connect();
        // A wrong password and an empty one are both answered with 530, and the connection stays
        // usable for the next attempt.
        assertFalse(ftp.login("shop", "wrong"));
        assertEquals(530, ftp.getReplyCode());
        assertFalse(ftp.login("shop", ""));
        assertEquals(530, ftp.getReplyCode());
        // the administrator may neither upload nor download
        assertFalse(ftp.login("Administrator", "admin"));
        assertEquals(530, ftp.getReplyCode());
        // guest is loaded by the LOAD_USER script, which refuses a wrong password
        assertFalse(ftp.login("guest", "wrong"));
        assertEquals(530, ftp.getReplyCode());
        assertTrue(ftp.login("guest", "guest"));
        assertEquals(230, ftp.getReplyCode());
        // A second USER/PASS on the same connection, after guest is already logged in, succeeds
        // again with 230.
        assertTrue(ftp.login("shop", "shop"));
        assertEquals(230, ftp.getReplyCode());
        ftp.disconnect();
    }

    @Test
    void filesGoUpAndDownInPassiveAndActiveMode() throws Exception {
        FTPClient ftp = connect();
        assertTrue(ftp.login("shop", "shop"));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        byte[] data = new byte[20000];
        // Byte i is (byte) i, so the 20000 bytes cycle through all 256 values; any text-mode
        // conversion would change some of them.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        ftp.enterLocalPassiveMode();
        assertTrue(ftp.storeFile("parcels.itf", new ByteArrayInputStream(data)), ftp.getReplyString());
        // The stored file is compared with the file the server wrote under data/upload/shop, the
        // upload directory of the user shop.
        assertArrayEquals(data, Files.readAllBytes(server.root.resolve("data/upload/shop/parcels.itf")));
        assertTrue(Arrays.asList(ftp.listNames()).contains("parcels.itf"));

        ftp.enterLocalActiveMode();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("welcome.txt", got), ftp.getReplyString());
        // The download comes from data/download/shop, a different directory than the upload, so
        // the file just stored is not what is read here.
        assertArrayEquals(Files.readAllBytes(server.root.resolve("data/download/shop/welcome.txt")), got.toByteArray());
        assertTrue(ftp.listFiles() != null);
        // The LIST ends with a 226 reply, the transfer-complete code.
        assertTrue(ftp.getReplyString().startsWith("226"), ftp.getReplyString());
        // A relative path that climbs out of the download directory into the upload directory is
        // refused.
        assertFalse(ftp.retrieveFile("../../upload/shop/parcels.itf", new ByteArrayOutputStream()));
        ftp.disconnect();
    }

    @Test
    void commandsAnswerAsWritten() throws Exception {
        FTPClient ftp = connect();
        // Before login, even SYST is refused with 530.
        assertEquals(530, ftp.sendCommand("SYST"));
        assertTrue(ftp.login("shop", "shop"));
        assertEquals(215, ftp.sendCommand("SYST"));
        assertEquals("215 Windows_NT version 4.0", ftp.getReplyString().trim());
        assertEquals(257, ftp.sendCommand("PWD"));
        assertEquals(200, ftp.sendCommand("TYPE", "I"));
        assertEquals(200, ftp.sendCommand("NOOP"));
        // HELP with a command name answers 214 with that command's help line.
        assertEquals(214, ftp.sendCommand("HELP", "STOR"));
        assertTrue(ftp.getReplyString().contains("STOR name - store a file."));
        assertEquals(500, ftp.sendCommand("FOO"));
        // SITE set param is accepted with 200; the session test reads the value back with SITE get
        // params.
        assertEquals(200, ftp.sendCommand("SITE", "set param model demo"));
        assertEquals(221, ftp.sendCommand("QUIT"));
        ftp.disconnect();
    }

    @Test
    @Timeout(60)
    void sessionsKeepTheirOwnPassiveListenerLoginAndReplies() throws Exception {
        FTPClient ftp = connect();
        // PASS without a preceding USER is answered with 503, bad sequence of commands.
        assertEquals(503, ftp.sendCommand("PASS", "shop"));
        assertEquals(530, ftp.sendCommand("SYST"));
        assertTrue(ftp.login("shop", "shop"));
        ftp.sendCommand("SITE", "set param model demo");
        assertEquals(200, ftp.sendCommand("SITE", "get params"));
        assertTrue(ftp.getReplyString().contains("model = <demo>"), ftp.getReplyString());
        assertEquals(257, ftp.sendCommand("PWD"));

        ftp.enterLocalPassiveMode();
        // This retrieve fails in passive mode before the second session exists, so the following
        // steps run after an error reply on this session.
        assertFalse(ftp.retrieveFile("missing.txt", new ByteArrayOutputStream()));
        FTPClient other = connect();
        assertTrue(other.login("shop", "shop"));
        other.enterLocalPassiveMode();
        assertEquals(227, ftp.pasv());
        // The regex keeps only the text between the parentheses of the 227 reply and splits it at
        // the commas into six numbers, four for the address and two for the port.
        String[] p = ftp.getReplyString().replaceAll("(?s).*\\((.*)\\).*", "$1").split(",");
        assertTrue(other.retrieveFile("welcome.txt", new ByteArrayOutputStream()), other.getReplyString());
        // The port is p1*256+p2; for example (127,0,0,1,195,80) gives 195*256+80 = 50000. The
        // other session's passive transfer ran after this PASV, so a successful read shows the
        // listener still belongs to ftp.
        try (Socket data = new Socket("127.0.0.1", Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]))) {
            ftp.sendCommand("RETR", "welcome.txt");
            // readAllBytes reads until the server closes the data connection at the end of the
            // transfer.
            assertArrayEquals(Files.readAllBytes(server.root.resolve("data/download/shop/welcome.txt")),
                data.getInputStream().readAllBytes());
        }
        other.disconnect();
        ftp.disconnect();
    }
}
