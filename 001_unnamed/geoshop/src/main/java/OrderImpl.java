/*
 * Handles order-management requests. execute looks up the session and dispatches by request id to
 * connect, disconnect, getOrders or deleteOrder, which fill the results field that execute then
 * returns. Only connect, id 0, runs without a session; it requires order-manager privilege and
 * returns the session id and the product list. getOrders walks OrderDB's sequential cursor to
 * collect every readable order.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

class OrderImpl
{
  public static final int INVALID_USER_PASSWORD = 1000;
  public static final int INSUFFICIENT_PRIVILEGE = 1001;
  public static final int NO_ACTIVE_SESSION = 1002;

  private Request r;
  private Session s;
  private Vector arguments;
  private Vector results;
  private Hashtable env;

  public OrderImpl ()
  {
  }

  public void execute (Request r)
  {
    this.r = r;
    int reqid = r.getRequestId();
    long sessionid = r.getSessionId();
    arguments = r.getArguments();
    env = r.getEnv();

    s = Session.getSession(sessionid);

    // Request 0 has to pass without a session, since it is the one that creates it.
    if ((s == null) && (reqid != 0))
    {
      r.setError(NO_ACTIVE_SESSION,"no active session");
      return;
    }

    switch(reqid)
    {
      case 0 : connect(); break;
      case 1 : disconnect(); break;
      case 2 : getOrders(); break;
      case 3 : deleteOrder(); break;
      // An unknown id returns early, so no results are set after the error.
      default : r.setError(HTTPServer.INTERFACE_ERROR,"unknown function"); return;
    }

    // disconnect and deleteOrder leave results unchanged, so a fresh instance returns null for
    // them.
    r.setResults(results);
  }

  public void connect()
  {
    String user = (String)arguments.elementAt(0);
    String password = (String)arguments.elementAt(1);

    // connect session
    s = Session.connect(user,password);

    if (s == null)
    {
      String remote_host = (String)env.get("Remote-Host");
      if (remote_host != null) Log.security("remote host for order request is " + remote_host);
      r.setError(INVALID_USER_PASSWORD,"invalid user/password");
      return;
    }

    // access user object
    IServerUser u = s.getUser();

    // check privilege
    if (!u.hasOrderManagerPrivilege())
    {
      // this might indicate a security threat
      Log.security(u.getName() + " has no ORDER privilege");
      // The session just opened is closed again, so a user without privilege keeps no session.
      s.disconnect();
      r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
      return;
    }

    // publish session id & product database
    results = new Vector(2);
    results.addElement(new Integer(s.getID()));
    results.addElement(ProductDB.getProducts());

    Log.message("session opened for user " + user + " at " + (String)env.get("Remote-Host"));
  }

  public void disconnect()
  {
    // disconnect session
    s.disconnect();

    // we are done
    Log.message("session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host"));
  }

  public void getOrders()
  {
    results = new Vector(20);
    OrderDB.resetRead();

    for(;;)
    {
      IServerOrder o = OrderDB.readNext();
      if (o == null) break;

      // append the order to the result set
      results.addElement(o);
    }
  }

  public void deleteOrder()
  {
    // get order to delete
    int orderno = ((Integer)arguments.elementAt(0)).intValue();
    // Argument 0 must be an Integer order number; a number with no loadable record is ignored by
    // OrderDB.delete.
    OrderDB.delete(orderno);
  }
}
