/*
 * Runs an interface request by its numeric id: it either restarts a server or relays an e-mail,
 * reading positional arguments from the request and handing back a result Vector. execute stores
 * the request's arguments and environment in fields before the operation runs, so the operation
 * methods depend on execute being called first.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.EMail;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.appserver.server.ServerSession;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * executes the AppServer interface functions.
 */
public class ServerImpl {

    private Request request;

    private Vector arguments;

    /**
     * Filled by sendEMail and passed to request.setResults; restartServer does not assign it.
     */
    private Vector results;

    private Hashtable env;

    public void execute(Request request) {

        // get arguments
        this.request = request;
        arguments = request.getArguments();
        env = request.getEnv();

        // obtain the function id
        int reqid = request.getRequestId();

        // execute the function
        switch (reqid) {
            // Id 1 restarts a server and id 2 sends e-mail. Any other id sets an interface error
            // and returns without setting results.
            case 1:
                restartServer();
                break;
            case 2:
                sendEMail();
                break;
            default:
                request.setError(HTTPServer.INTERFACE_ERROR, "invalid function id " + reqid);
                return;
        }

        // set results
        request.setResults(results);
    }

    // restartServer(login as String, password as String, server as String)
    public void restartServer() {

        // Arguments 0 to 2 are the login, the password and the server name. Fewer than three throw
        // ArrayIndexOutOfBoundsException.
        String user = (String) arguments.elementAt(0);
        String password = (String) arguments.elementAt(1);
        String server = ((String) arguments.elementAt(2)).trim();

        String serverURL = ServerDB.getURL(server);

        // The restart is local when the target is "appserver", is not registered in ServerDB, or
        // maps to this server's own register URL, lowercased for the comparison.
        if (server.equals("appserver") || serverURL == null
                || serverURL.equals(ConfigDB.getRegisterURL().toLowerCase())) {

            // shortcut appserver
            Log.message("executing local restart ...");

            // check password for this user (not the default user) and his admin privilege
            IServerUser u = UserDB.getUser(user, password);
            // UserDB.getUser can fall back to the DEFAULT_USER account when the login fails, and
            // the name comparison rejects that fallback. SysUtil.exit is reached only for the
            // named admin.
            if (u != null && u.getName().equals(user) && u.hasAdminPrivilege()) {

                // exit system
                SysUtil.exit();

            } else {
                Log.security("inalid user/password for server restart");
            }

        } else {

            // execute remote restart
            Log.message("executing remote restart for " + server + " ...");
            // Any failure of the remote call is ignored. The server is dropped from ServerDB
            // either way, so it has to register again through addServer.
            try {
                ServerSession s = new ServerSession(serverURL);
                s.restartServer(server, user, password);
            } catch (Exception e) {
            }
            ServerDB.removeServer(server);

            Log.message("remote server " + server + " restarted.");
        }
    }

    // sendEMail(email password as String, destination as String, subject as String, body as byte[])
    public void sendEMail() {

        String password = (String) arguments.elementAt(0);
        String destination = ((String) arguments.elementAt(1)).trim();
        String subject = ((String) arguments.elementAt(2)).trim();
        byte[] content = (byte[]) arguments.elementAt(3);

        results = new Vector(1);

        // The configured e-mail proxy value is both switch and password: "OFF" turns relaying off,
        // and otherwise the caller's password must equal it. Each refusal returns a single false.
        if (ConfigDB.getEMailProxy().equals("OFF")) {
            Log.security("can not send proxy email, proxy is turned off");
            results.add(new Boolean(false));
            return;
        }
        if (!ConfigDB.getEMailProxy().equals(password)) {
            Log.security("can not send proxy email, invalid password");
            results.add(new Boolean(false));
            return;
        }

        // The body is written to email.dat in a new temp directory because EMail.send takes a file
        // path; the directory is deleted after sending. If the write fails, the method returns
        // with results still empty.
        String email_dir = FileUtil.createTempDir();
        String email_file = email_dir + "/" + "email.dat";

        try {
            FileOutputStream out = new FileOutputStream(email_file);
            out.write(content);
            out.flush();
            out.close();

        } catch (Exception e) {
            Log.error("unable to save email body to " + email_file);
            return;
        }

        results.add(new Boolean(EMail.send(destination, subject, email_file)));

        FileUtil.deleteDirectory(email_dir);
    }
}
