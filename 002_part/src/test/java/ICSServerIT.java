/*
 * Integration tests for the ICS module in a running ExampleServer, started once for the class with
 * an extra city.igs page. Service runs go through ClientSession, raw calls through HTTPCallClient
 * and igs pages through server.get. options() builds the Hashtable of a run and writes its extra
 * key/value pairs to the run's option file. The tests check the exit status of scripts, stopping a
 * run by server name, the error codes of unknown ports and functions, and the answers of igs
 * pages, including the content type and how query values reach the script.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.ics.client.ClientSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ICSServer module, loaded from ICSServer.jar by the example services file, with the
 * task.exe and ics.exe stand-ins.
 */
class ICSServerIT {
    @TempDir
    static Path dir;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("ics"));
        // a page that writes its "city" option and no type file
        Files.writeString(server.root.resolve("system/www/city.igs"), "printf '%s\\n' \"$city\" > \"$output\"\n");
        server.start();
        server.awaitStarted();
        // The log line shows that the ICS service was set up from the ICSServer module named in
        // the services file.
        assertTrue(server.log().contains("ICS (module=ICSServer)"), server.log());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The options of a run, written to its option file as the callers do. */
    private static Hashtable options(String name, String script, String... more) throws Exception {
        Hashtable o = new Hashtable();
        // The option file is named after the run, so two calls with the same name, as the two
        // "none" runs, write the same file.
        Path optfile = dir.resolve(name + ".opt");
        o.put("optfile", optfile.toString());
        o.put("system_dir", server.root.resolve("system").toString());
        o.put("user_dir", server.root.resolve("user").toString());
        o.put("data_dir", server.root.resolve("data").toString());
        o.put("script", script);
        StringBuilder lines = new StringBuilder();
        // The extra arguments are taken in pairs of key and value; an odd count would throw at
        // more[i + 1]. For example "text", "hello" adds the line "text hello\r\n".
        for (int i = 0; i < more.length; i += 2) {
            o.put(more[i], more[i + 1]);
            lines.append(more[i]).append(' ').append(more[i + 1]).append("\r\n");
        }
        // Only the extra pairs go into the file; the directories and the script are passed in the
        // Hashtable alone.
        Files.writeString(optfile, lines);
        return o;
    }

    @Test
    void executeServiceRunsTheScripts() throws Exception {
        ClientSession session = new ClientSession(server.url());
        Path out = dir.resolve("out.txt");
        // Status 0, and the script wrote the text option followed by a newline.
        assertEquals(0, session.executeService("test", options("write", "write_file", "text", "hello", "output", out.toString())));
        assertEquals("hello\n", Files.readString(out));

        // With the script list "write_file,fail", the status option 5 becomes the run's status.
        assertEquals(5, session.executeService("test", options("fail", "write_file,fail", "status", "5", "output", out.toString())));

        // the engine is this server's, whatever system directory the caller names
        Path other = dir.resolve("other system");
        Files.createDirectories(other.resolve("bin"));
        // An ics.exe in the other system directory that would exit 7; status 0 and the written
        // text below show that it was not used.
        Files.writeString(other.resolve("bin/ics.exe"), "#!/bin/sh\nexit 7\n");
        other.resolve("bin/ics.exe").toFile().setExecutable(true);
        // The script is named by its absolute path inside this server's system directory.
        Hashtable foreign = options("foreign", server.root.resolve("system/scripts/write_file").toString(), "text", "mine", "output", out.toString());
        foreign.put("system_dir", other.toString());
        assertEquals(0, session.executeService("test", foreign));
        assertEquals("mine\n", Files.readString(out));

        Hashtable noScript = options("none", "write_file");
        noScript.remove("script");
        // Without a script or without an option file the run returns 1 and logs which option is
        // missing.
        assertEquals(1, session.executeService("test", noScript));
        server.awaitLog("script option is missing.");
        Hashtable noOptfile = options("none", "write_file");
        noOptfile.remove("optfile");
        assertEquals(1, session.executeService("test", noOptfile));
        server.awaitLog("optfile option is missing.");
    }

    @Test
    void killServiceStopsTheScriptOfAServer() throws Exception {
        ClientSession session = new ClientSession(server.url());
        // executeService blocks until the script ends, so the run goes on another thread while
        // this one kills it.
        CompletableFuture<Integer> run = CompletableFuture.supplyAsync(() -> {
            try {
                return session.executeService("long", options("wait", "wait", "seconds", "120", "server_name", "worker"));
            } catch (Exception e) {
                return -1;
            }
        });
        // Waits until the script has started, so the kill does not come before the run exists.
        server.awaitLog("executing long script wait");
        session.killService("worker");
        int status = run.get(30, TimeUnit.SECONDS);
        // The status is neither 0, a normal end, nor -1, which marks an exception in the call.
        assertTrue(status != 0 && status != -1, "" + status);
    }

    @Test
    void unknownPortsAndFunctionsAreRefused() {
        // An unknown port name is refused with error 3, an unknown function number on a known port
        // with 1005.
        assertEquals(3, assertThrows(HTTPCallException.class,
            () -> new HTTPCallClient(server.url(), "ICS", "Other", 1, 0).execute(new Vector())).getErrorCode());
        assertEquals(1005, assertThrows(HTTPCallException.class,
            () -> new HTTPCallClient(server.url(), "ICS", "Client", 9, 0).execute(new Vector())).getErrorCode());
    }

    @Test
    void igsScriptsAnswerGetRequests() throws Exception {
        // The whole HTTP response, status line and headers included, decoded as UTF-8.
        String answer = new String(server.get("/hello.igs?who=world"), StandardCharsets.UTF_8);
        assertTrue(answer.startsWith("HTTP/1.0 200"), answer);
        assertTrue(answer.contains("Content-Type: text/plain"), answer);
        assertTrue(answer.endsWith("\r\n\r\nhello world\n"), answer);

        // a page that writes no type file has the default type, whatever page ran before
        answer = new String(server.get("/city.igs?city=Bern"), StandardCharsets.UTF_8);
        // text/xml is expected even though hello.igs ran before and answered text/plain.
        assertTrue(answer.contains("Content-Type: text/xml"), answer);
    }

    @Test
    void igsQueryValuesReachTheScriptAsTheirBytes() throws Exception {
        // %C3%BC decodes to the two UTF-8 bytes of ü, which reach the script unchanged.
        String answer = new String(server.get("/city.igs?city=Z%C3%BCrich"), StandardCharsets.UTF_8);
        assertTrue(answer.endsWith("\r\n\r\nZ\u00fcrich\n"), answer);
        // a line break in a value stays in its option
        answer = new String(server.get("/city.igs?city=Bern%0Ascript%20x"), StandardCharsets.UTF_8);
        assertTrue(answer.endsWith("\r\n\r\nBern script x\n"), answer);
    }
}
