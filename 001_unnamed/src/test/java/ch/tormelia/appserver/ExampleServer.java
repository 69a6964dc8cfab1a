package ch.tormelia.appserver;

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
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: a copy of the example system directory (without built jars and logs) and the app
 * server started on it as a process, as the README starts it, on a free port.
 */
public class ExampleServer {
    public final Path root;
    public final int port;
    public Process process;

    public ExampleServer(Path dir) throws IOException {
        root = dir;
        Path example = Paths.get("..", "example");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().endsWith(".jar") || p.toString().endsWith(".log")) continue;
                Path to = root.resolve(example.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    public Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("server.classpath"),
            "-DSYSTEM_DIR=" + root.resolve("system"), "-DHTTP_PORT=" + port,
            "ch.tormelia.appserver.AppServerMain"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(root.resolve("console.txt").toFile());
        process = pb.start();
        return process;
    }

    public String log() throws IOException {
        Path log = root.resolve("data/logs/serverlogs/appserver.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    public String console() throws IOException {
        return new String(Files.readAllBytes(root.resolve("console.txt")), StandardCharsets.UTF_8);
    }

    /** Waits up to 30 s for the start message. */
    public void awaitStarted() throws Exception {
        for (int i = 0; i < 300 && !log().contains("AppServer 1.9e started on host"); i++) Thread.sleep(100);
        if (!log().contains("AppServer 1.9e started on host")) throw new IllegalStateException(log());
    }

    public void stop() {
        if (process != null) process.destroyForcibly();
    }

    /** Sends a raw HTTP/1.0 GET and returns the whole answer. */
    public byte[] get(String path) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }
}
