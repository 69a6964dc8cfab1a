/*
 * Sends mail through EMail.send and checks what a GreenMail SMTP server on loopback receives. Each
 * test builds its own ExampleServer under a fresh temp directory. configure() must run before
 * EMail.send, because it sets or clears the SMTP_HOST system property before the server is
 * configured. stop() clears the system properties after every test so that none of them carry into
 * the next. The tests cover a fixed SMTP host, delivery by MX and A records from a local dnsmasq,
 * a refused connection, the syserr mail of a failed start, and mail sent for one instance by
 * another acting as proxy.
 */
package ch.tormelia.appserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.service.appserver.server.ServerSession;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mail through the blat.exe stand-in to a GreenMail SMTP server on loopback; MX records from
 * Debian's dnsmasq on 127.0.0.1:53.
 */
class EMailTest {
    /**
     * Not static, so every test gets a new directory and its own server root.
     */
    @TempDir
    Path dir;
    GreenMail smtp;
    ExampleServer example;

    private static int freePort() throws Exception {
        return ExampleServer.freePort();
    }

    private void startSmtp(int port) {
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
    }

    private void configure(String smtpHost) throws Exception {
        example = new ExampleServer(dir.resolve("mail"));
        // A null host clears the property, so the mail host must come from DNS rather than from a
        // value left by an earlier test.
        if (smtpHost == null) System.clearProperty("SMTP_HOST");
        else System.setProperty("SMTP_HOST", smtpHost);
        example.configure();
    }

    @AfterEach
    void stop() {
        if (smtp != null) smtp.stop();
        // SYSTEM_DIR is cleared too, so any value set during a test does not reach the next one.
        System.clearProperty("SYSTEM_DIR");
        System.clearProperty("SMTP_HOST");
        System.clearProperty("DNS_SERVER1");
    }

    @Test
    void sendDeliversTextHtmlAndAttachments() throws Exception {
        startSmtp(freePort());
        configure("127.0.0.1:" + smtp.getSmtp().getPort());
        Path text = dir.resolve("order.txt");
        Files.writeString(text, "your order is ready");
        Path html = dir.resolve("order.html");
        Files.writeString(html, "<html><body>ready</body></html>");

        // The body file is passed by path; the asserts below expect a .txt file to arrive as
        // text/plain and a .html file as text/html.
        assertTrue(EMail.send("client@example.test", "order 17", text.toString()));
        assertTrue(EMail.send("client@example.test", "order 18", html.toString()));
        // Attachments are a raw Vector of file path strings.
        Vector attach = new Vector();
        attach.add(text.toString());
        assertTrue(EMail.send("client@example.test", "order 19", html.toString(), attach));

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(3, mails.length);
        assertEquals("order 17", mails[0].getSubject());
        // The sender is not passed to send; admin@localhost comes from the server's configuration.
        assertEquals("admin@localhost", mails[0].getFrom()[0].toString());
        assertTrue(mails[0].getContentType().startsWith("text/plain"));
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("your order is ready"));
        assertTrue(mails[1].getContentType().startsWith("text/html"));
        Multipart parts = (Multipart) mails[2].getContent();
        // Part 0 holds the HTML body, so the attached text file is part 1 and keeps its file name.
        assertEquals("order.txt", parts.getBodyPart(1).getFileName());
    }

    @Test
    void mxHostsComeFromTheDnsServerLowestPriorityFirst() throws Exception {
        // dnsmasq runs in the foreground without a config file, upstream resolvers or hosts file.
        // --local=/test/ makes it answer .test names only from the records given here, so
        // nothing.test gets no answer. The MX records for example.test are listed out of priority
        // order (20, 30, 10), and aonly.test has only an A record.
        Process dns = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv",
            "--no-hosts", "--port=53", "--listen-address=127.0.0.1", "--bind-interfaces", "--local=/test/",
            "--mx-host=example.test,mx2.example.test,20", "--mx-host=example.test,mx3.example.test,30",
            "--mx-host=example.test,localhost,10", "--host-record=aonly.test,127.0.0.1").inheritIO().start();
        try {
            // Mail found by MX or A records is delivered to the standard SMTP port, so GreenMail
            // must listen on 25.
            startSmtp(25);
            System.setProperty("DNS_SERVER1", "127.0.0.1");
            configure(null);
            DNSProxy.initialize();
            // Gives dnsmasq half a second to start answering before the first lookup.
            Thread.sleep(500);
            // the cache hands the records out rotated: each order is sorted
            for (int i = 0; i < 3; i++)
                assertEquals("[localhost, mx2.example.test, mx3.example.test]",
                    DNSProxy.getMailServers("client@example.test").toString());

            Path text = dir.resolve("hello.txt");
            Files.writeString(text, "hello");
            assertTrue(EMail.send("client@example.test", "by mx", text.toString()));
            assertEquals("by mx", smtp.getReceivedMessages()[0].getSubject());
            // a domain without MX records gets its mail at the address of its A record
            assertEquals("[127.0.0.1]", DNSProxy.getMailServers("client@aonly.test").toString());
            assertTrue(EMail.send("client@aonly.test", "by a", text.toString()));
            assertEquals("by a", smtp.getReceivedMessages()[1].getSubject());

            // A domain with neither MX nor A records makes send return false and logs the invalid
            // address.
            assertFalse(EMail.send("client@nothing.test", "nowhere", text.toString()));
            assertTrue(example.log().contains("invalid email address client@nothing.test"), example.log());
        } finally {
            // The process is destroyed and awaited so port 53 is released even when an assertion
            // fails.
            dns.destroy();
            dns.waitFor();
        }
    }

    @Test
    void aRefusingHostIsLogged() throws Exception {
        // A free port with nothing listening, so the SMTP connection is refused.
        configure("127.0.0.1:" + freePort());
        Path text = dir.resolve("hello.txt");
        Files.writeString(text, "hello");
        assertFalse(EMail.send("client@example.test", "refused", text.toString()));
        assertTrue(example.log().contains("unable to send email <"), example.log());
        // The failing program's output is logged line by line with the BLAT> prefix.
        assertTrue(example.log().contains("BLAT> blat: unable to send mail"), example.log());
    }

    @Test
    void syserrMailsTheLogTailToTheAdministrator() throws Exception {
        startSmtp(freePort());
        ExampleServer server = new ExampleServer(dir.resolve("syserr"));
        server.options.add("SMTP_HOST=127.0.0.1:" + smtp.getSmtp().getPort());
        // Holding the server's HTTP port makes its start fail, and the process exits non-zero.
        try (ServerSocket busy = new ServerSocket(server.port)) {
            // the HTTP port is taken, which the server reports by Log.syserr
            assertTrue(server.start().waitFor() != 0);
        }
        // Waits up to 30 seconds for one mail; on timeout the server's console is the failure
        // message.
        assertTrue(smtp.waitForIncomingEmail(30000, 1), server.console());
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().contains("syserr on AppServer"), mail.getSubject());
        // A plain-text mail's content is a String, which holds the log tail with the start error.
        assertTrue(((String) mail.getContent()).contains("unable to start HTTP Server on Port " + server.port));
    }

    @Test
    void anotherInstanceSendsForTheRightPassword() throws Exception {
        startSmtp(freePort());
        ExampleServer proxy = new ExampleServer(dir.resolve("proxy"));
        // The proxy instance accepts mail requests only with the password secret.
        proxy.setOption("AppServer", "EMAIL_PROXY", "secret");
        proxy.options.add("SMTP_HOST=127.0.0.1:" + smtp.getSmtp().getPort());
        ExampleServer client = new ExampleServer(dir.resolve("client"));
        // The client has no SMTP_HOST of its own; it names the proxy's URL and the password after
        // a comma.
        client.options.add("EMAIL_PROXY_SERVER=" + proxy.url() + ",secret");
        try {
            proxy.start();
            proxy.awaitStarted();
            // A direct call with a wrong password returns false, and the proxy logs why.
            assertFalse(new ServerSession(proxy.url()).sendEMail("wrong", "x@example.test", "no", "body".getBytes()));
            proxy.awaitLog("can not send proxy email, invalid password");

            try (ServerSocket busy = new ServerSocket(client.port)) {
                // the client's syserr mail goes through the proxy
                assertTrue(client.start().waitFor() != 0);
            }
            assertTrue(smtp.waitForIncomingEmail(30000, 1));
            assertTrue(smtp.getReceivedMessages()[0].getSubject().contains("syserr on AppServer"));
        } finally {
            // Only the proxy needs stopping; the client process has already exited after its
            // failed start.
            proxy.stop();
        }
    }
}
