/*
 * Maps registry request ids 1 to 6 to server registry operations in ServerDB: liveness check,
 * register, unregister, listing servers, listing services and replacing services. An unknown id
 * sets an interface error instead of results.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;

import java.util.Hashtable;
import java.util.Vector;

public class RegistryImpl {

/**
 * Set by each execute call and read by the handlers.
 */
private Request r;
private Vector arguments;
private Vector results;
private Hashtable env;

public void execute(Request r) {

  this.r = r;
  arguments = r.getArguments();
  env = r.getEnv();
  int reqid = r.getRequestId();

  switch(reqid)
  {
    case 1:
         isAlive();
         break;
      case 2:
         registerServer();
         break;
      case 3:
         unregisterServer();
         break;
      case 4:
         getServers();
         break;
      case 5:
         getServices();
         break;
      case 6:
         updateServices();
         break;
      default:
         r.setError(HTTPServer.INTERFACE_ERROR,"invalid function id "+reqid);
       return;
  }

  r.setResults(results);
}

public void isAlive() {
  results = new Vector(0);
}

public void unregisterServer() {
  ServerDB.removeServer((String) arguments.elementAt(0));
  results = new Vector(0);
}

/**
 * With two arguments the third value is passed as an empty string. Any other argument count
 * registers nothing, but an empty result is still returned.
 */
public void registerServer() {
   if (arguments.size() == 2)
     ServerDB.addServer((String) arguments.elementAt(0), (String) arguments.elementAt(1), "");
   else
     if (arguments.size() == 3)
       ServerDB.addServer((String) arguments.elementAt(0), (String) arguments.elementAt(1), (String) arguments.elementAt(2));
  results = new Vector(0);
}

/**
 * The reply is one element, whatever ServerDB.getServers returns.
 */
public void getServers() {
  results = new Vector(1);
  results.addElement(ServerDB.getServers());
}

public void getServices() {
  results = new Vector(1);
  results.addElement(ServerDB.getServices());
}

public void updateServices() {
  // Argument 0 is the whole service list, which is handed to ServerDB.updateServices.
  Vector services = (Vector) arguments.elementAt(0);
  ServerDB.updateServices(services);
}
}
