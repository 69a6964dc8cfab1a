/*
 * Replaces the JVM-wide TLS defaults with a context whose trust manager accepts every certificate
 * chain, plus a host name verifier that accepts every host, so HTTPS connections opened later
 * connect to servers with self-signed or mismatched certificates.
 */
package ch.tormelia.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Outgoing HTTPS connections of this program accept any server certificate and host name.
 */
public class SSLSecurity
{
   public static void deactivateServerAuthentication()
   {
      TrustManager[] trustAll = new TrustManager[] {
         new X509TrustManager()
         {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] certs,String authType) { }
            // Returning normally without throwing is how a trust manager accepts a chain.
            public void checkServerTrusted(X509Certificate[] certs,String authType) { }
         }
      };
      try
      {
         SSLContext sc = SSLContext.getInstance("TLS");
         sc.init(null,trustAll,new java.security.SecureRandom());
         // Both defaults are set because HttpsURLConnection keeps a default factory of its own.
         SSLContext.setDefault(sc);
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
         HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
         {
            public boolean verify(String host,SSLSession session) { return true; }
         });
      }
      catch (Exception e)
      {
         // A failure is only printed, so the method returns normally either way.
         System.out.println("unable to deactivate server authentication: " + e);
      }
   }
}
