/*
 * Supplies java.net authentication credentials from the constructor's user and password, falling
 * back to the http.proxyUser and http.proxyPassword system properties when either is null or
 * empty.
 */
package ch.tormelia.appserver.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HTTPAuthenticator extends Authenticator {
   private String user, password;
   
   public HTTPAuthenticator(String user, String pass) {
      this.user = user;
      password = pass;
   }

   protected PasswordAuthentication getPasswordAuthentication() {
      if (user == null || user.equals("")) {
         user =  System.getProperty("http.proxyUser", "");
      } 
      if (password == null || password.equals("")) {
         password =  System.getProperty("http.proxyPassword", "");
      } 
      return new PasswordAuthentication(user, password.toCharArray());
   }
   
}
