/*
 * Starts real app server processes and drives their Internal HTTP-POST ports: the registry of
 * subservers and services, the patch service that copies system/bin from another server, the
 * restart call that checks a user, and the multicast announcement of a server. Each test builds
 * its own ExampleServer instances under the per-test temporary directory and stops them in
 * finally, so a failed assertion leaves no process running.
 */
package ch.tormelia.appserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.util.MD5;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.appserver.server.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteCallTest {
    @TempDir
    Path dir;

    /**
     * Calls port on the Internal service of s with the given reqid and the args in order; a call
     * that fails comes back as HTTPCallException.
     */
    private static Vector call(ExampleServer s, String port, int reqid, Object... args) throws HTTPCallException {
        Vector arguments = new Vector();
        for (Object a : args) arguments.add(a);
        return new HTTPCallClient(s.url(), "Internal", port, reqid, 0).execute(arguments);
    }

    private static Hashtable server(Vector servers, String name) {
        // Returns the first server entry whose "name" equals name, or null when none does; the
        // test uses this to check that a dropped subserver is gone.
        for (Object o : servers) if (name.equals(((Hashtable) o).get("name"))) return (Hashtable) o;
        return null;
    }

    @Test
    void registryListsAndDropsSubserversAndKeepsTheServices() throws Exception {
        ExampleServer master = new ExampleServer(dir.resolve("master"));
        ExampleServer sub = new ExampleServer(dir.resolve("sub"));
        // Options reach each process as -D system properties; the subserver finds the master
        // through MASTER and is registered there as second.
        master.options.add("ALIVE_INTERVAL=1");
        master.options.add("SERVER_TIMEOUT=2");
        sub.options.add("ALIVE_INTERVAL=1");
        sub.options.add("SERVER_NAME=second");
        sub.options.add("HOST=127.0.0.1");
        sub.options.add("MASTER=" + master.url());
        try {
            master.start();
            master.awaitStarted();
            sub.start();
            master.awaitLog("subserver second registered.");

            // Registry reqid 4 answers a Vector of Hashtables, one per server, with its name, url
            // and state.
            Hashtable second = server((Vector) call(master, "Registry", 4).get(0), "second");
            assertEquals(sub.url(), second.get("url"));
            assertEquals("idle", second.get("state"));

            sub.stop();
            // Waiting for the killed process makes sure it is gone before the master's log is
            // watched for the death message.
            sub.process.waitFor();
            master.awaitLog("subserver second has died.");
            assertNull(server((Vector) call(master, "Registry", 4).get(0), "second"), master.log());

            Vector services = (Vector) call(master, "Registry", 5).get(0);
            // Reqid 5 answers the services exactly as stored in services.srv, even after the
            // subserver was dropped, and reqid 6 below writes a changed list back into that file.
            assertEquals(SerialInputStream.loadObject(master.root.resolve("system/services/services.srv").toString()), services);
            Hashtable added = new Hashtable();
            added.put("name", "timer");
            added.put("server", "second");
            services.add(added);
            call(master, "Registry", 6, services);
            assertEquals(services, SerialInputStream.loadObject(master.root.resolve("system/services/services.srv").toString()));

            // An unknown port and an unknown service both fail with error code 3.
            assertEquals(3, assertThrows(HTTPCallException.class, () -> call(master, "Nothing", 1)).getErrorCode());
            assertEquals(3, assertThrows(HTTPCallException.class,
                () -> new HTTPCallClient(master.url(), "Nothing", "Registry", 1, 0).execute(new Vector())).getErrorCode());
        } finally {
            master.stop();
            sub.stop();
        }
    }

    @Test
    void patcherFetchesChangedFilesAndDeletesUnlistedOnes() throws Exception {
        ExampleServer source = new ExampleServer(dir.resolve("source"));
        ExampleServer target = new ExampleServer(dir.resolve("target"));
        source.setOption("AppServer", "PATCH_SERVER", "ON");
        // With this setting the target below both receives the source's files and loses Old.txt,
        // which the source does not have.
        source.setOption("PatchServer", "bin", "system/bin,STRICT");
        Files.write(source.root.resolve("system/bin/GeoShopServer.jar"), new byte[] {'P', 'K', 1, 2});
        Files.writeString(source.root.resolve("system/bin/ReadMe.TXT"), "new");
        Files.createDirectories(source.root.resolve("system/bin/fonts"));
        Files.writeString(source.root.resolve("system/bin/fonts/plain.itf"), "font");
        Files.writeString(target.root.resolve("system/bin/ReadMe.TXT"), "old");
        Files.writeString(target.root.resolve("system/bin/Old.txt"), "gone");
        target.options.add("PATCH_SOURCE=" + source.url());
        try {
            source.start();
            source.awaitStarted();

            Vector list = (Vector) call(source, "Patch", 1).get(0);
            // The list holds each path followed by its MD5 digest, so a path's digest sits at the
            // next index.
            int i = list.indexOf("system/bin/ReadMe.TXT");
            assertEquals(MD5.getFileDigest(source.root.resolve("system/bin/ReadMe.TXT").toString()), list.get(i + 1));
            assertArrayEquals("new".getBytes(), (byte[]) call(source, "Patch", 2, "system/bin/ReadMe.TXT").get(0));
            // On port Patch2, a path that climbs with ".." into the other server's directory
            // answers null instead of file bytes.
            assertNull(call(source, "Patch2", 2, "../target/system/bin/Old.txt").get(0));

            // the new jar makes the patched server exit, to be restarted
            Process p = target.start();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), target.log());
            // 3501 & 0xff = 173 is the low byte of the status, the same one a terminated or
            // restarted server exits with in the other tests.
            assertEquals(3501 & 0xff, p.exitValue());
            assertArrayEquals(new byte[] {'P', 'K', 1, 2}, Files.readAllBytes(target.root.resolve("system/bin/GeoShopServer.jar")));
            assertEquals("new", Files.readString(target.root.resolve("system/bin/ReadMe.TXT")));
            assertFalse(Files.exists(target.root.resolve("system/bin/Old.txt")));
            // a new subdirectory stays with its files
            assertEquals("font", Files.readString(target.root.resolve("system/bin/fonts/plain.itf")));
        } finally {
            source.stop();
            target.stop();
        }
    }

    @Test
    void restartServerNeedsAValidUser() throws Exception {
        ExampleServer server = new ExampleServer(dir.resolve("restart"));
        // a wrong password gets the default user, who may not restart
        server.options.add("DEFAULT_USER=shop");
        try {
            Process p = server.start();
            server.awaitStarted();
            new ServerSession(server.url()).restartServer("appserver", "Administrator", "wrong");
            server.awaitLog("inalid user/password for server restart");
            assertTrue(p.isAlive());
            // nor may a user without the admin privilege
            new ServerSession(server.url()).restartServer("appserver", "shop", "shop");
            // split with limit -1 keeps trailing empty parts, so the part count is one more than
            // the number of matches even when the message ends the log; two messages give three
            // parts.
            assertEquals(2, server.log().split("inalid user/password for server restart", -1).length - 1);
            assertTrue(p.isAlive());

            try {
                new ServerSession(server.url()).restartServer("appserver", "Administrator", "admin");
            } catch (Exception e) {
                // the server may exit before it answers
            }
            // The valid admin restart makes the process exit with the same status that a shutdown
            // gives.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(3501 & 0xff, p.exitValue());
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the ip tool with the given arguments and its output in the test's console, and fails
     * the test unless it exits with 0, using the whole command as the message.
     */
    private static void ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
    }

    @Test
    void broadcastListenerAddsTheAnnouncedServer() throws Exception {
        // multicast only inside a network namespace of this test
        String ns = "appserver" + ProcessHandle.current().pid();
        // The namespace name carries this JVM's pid, so concurrent runs on one machine get
        // separate namespaces.
        ip("netns", "add", ns);
        ExampleServer caster = new ExampleServer(dir.resolve("caster"));
        ExampleServer listener = new ExampleServer(dir.resolve("listener"));
        try {
            ip("-n", ns, "link", "set", "lo", "up", "multicast", "on");
            ip("-n", ns, "route", "add", "224.0.0.0/4", "dev", "lo");
            caster.setOption("AppServer", "BROADCAST", "ON");
            caster.options.add("SERVER_NAME=caster");
            caster.options.add("ALIVE_INTERVAL=1");
            listener.setOption("AppServer", "BROADCAST_LISTENER", "ON");
            // The listener starts first, so it is already running when the caster begins to
            // announce itself.
            for (ExampleServer s : new ExampleServer[] {listener, caster}) {
                // Each server's java command runs inside the namespace through ip netns exec.
                s.prefix.addAll(java.util.List.of("ip", "netns", "exec", ns));
                s.start();
                s.awaitStarted();
            }
            listener.awaitLog("subserver caster registered.");
        } finally {
            caster.stop();
            listener.stop();
            // The namespace is deleted after both processes are stopped, even when a start failed.
            ip("netns", "del", ns);
        }
    }
}
