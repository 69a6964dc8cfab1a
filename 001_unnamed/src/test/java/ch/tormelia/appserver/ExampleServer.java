package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileLogger;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: a copy of the example system directory (without logs, and without the module
 * jars unless example.modules is set) and the app
 * server started on it as a process, as the README starts it, on a free port.
 */
public class ExampleServer {
    public final Path root;
    public final int port;
    public Process process;
    /** Options given as system properties, "NAME=value". */
    public final List<String> options = new ArrayList<>();
    /** Words put before the java command, such as "ip netns exec name". */
    public final List<String> prefix = new ArrayList<>();

    public ExampleServer(Path dir) throws IOException {
        root = dir;
        Path example = Paths.get(System.getProperty("example.dir", "../example"));
        try (Stream<Path> files = Files.walk(example)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".log")) continue;
                // the module jars only for the module tests
                if (p.toString().endsWith(".jar") && System.getProperty("example.modules") == null) continue;
                Path to = root.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        port = freePort();
    }

    private static final java.util.Set<Integer> handedOut = new java.util.HashSet<>();

    /** A free port on this machine, none handed out twice in one test run. */
    public static synchronized int freePort() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0)) {
                if (handedOut.add(s.getLocalPort())) return s.getLocalPort();
            }
        }
    }

    /** Starts the server; the log of an earlier start is removed first. */
    public Process start(String... args) throws IOException {
        try (Stream<Path> logs = Files.list(root.resolve("data/logs/serverlogs"))) {
            for (Path p : (Iterable<Path>) logs::iterator)
                if (p.toString().endsWith(".log")) Files.delete(p);
        }
        List<String> cmd = new ArrayList<>(prefix);
        cmd.addAll(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("server.classpath"),
            "-DSYSTEM_DIR=" + root.resolve("system"), "-DHTTP_PORT=" + port,
            "ch.tormelia.appserver.AppServerMain"));
        for (String option : options) cmd.add(cmd.size() - 1, "-D" + option);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(root.resolve("console.txt").toFile());
        process = pb.start();
        return process;
    }

    /** Sets an option in the option file, for options read from the file alone. */
    public void setOption(String section, String name, String value) {
        String opt = root.resolve("system/options/appserver.opt").toString();
        Hashtable options = (Hashtable) SerialInputStream.loadObject(opt);
        if (options.get(section) == null) options.put(section, new Hashtable());
        ((Hashtable) options.get(section)).put(name, value);
        SerialOutputStream.saveObject(opt, options);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The server's log, data/logs/serverlogs/SERVER_NAME.log. */
    public String log() throws IOException {
        String log = "";
        try (Stream<Path> logs = Files.list(root.resolve("data/logs/serverlogs"))) {
            for (Path p : (Iterable<Path>) logs::iterator)
                if (p.toString().endsWith(".log")) log += new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        }
        return log;
    }

    public String console() throws IOException {
        return new String(Files.readAllBytes(root.resolve("console.txt")), StandardCharsets.UTF_8);
    }

    /** Waits up to 30 s for the text in the log. */
    public void awaitLog(String text) throws Exception {
        for (int i = 0; i < 300 && !log().contains(text); i++) Thread.sleep(100);
        if (!log().contains(text)) throw new IllegalStateException("no " + text + " in\n" + log() + console());
    }

    public void awaitStarted() throws Exception {
        awaitLog("AppServer 1.9e started on host");
    }

    public void stop() {
        if (process != null) process.destroyForcibly();
    }

    /** The app server's configuration and log in this JVM, as AppServerMain sets them up. */
    public void configure() {
        System.setProperty("SYSTEM_DIR", root.resolve("system").toString());
        ConfigDB.initialize(root.resolve("system/options/appserver.opt").toString());
        FileLogger log = new FileLogger();
        log.open();
        Log.setLogger(log);
    }

    /** Sends a raw HTTP/1.0 GET with the given header lines and returns the whole answer. */
    public byte[] get(String path, String... headers) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }
}
