/*
 * Wraps a key manager so that the server side of a TLS handshake always presents one fixed alias,
 * whatever key type, issuers or socket the peer offers. Client alias choice, alias lists,
 * certificate chains and private keys all go straight to the wrapped manager.
 */
package ch.tormelia.appserver.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Picks the configured certificate alias (SSL_CERT) for the server side; all else is
 * answered by the key manager of the keystore.
 */
public class AppServerKeyManager implements X509KeyManager
{
   private X509KeyManager keyManager;
   /**
    * Returned for every server handshake; its chain and key are then looked up through the wrapped
    * manager, so it should name an entry that manager holds.
    */
   private String alias;

   public AppServerKeyManager(X509KeyManager keyManager,String alias)
   {
      this.keyManager = keyManager;
      this.alias = alias;
   }

   public String chooseServerAlias(String keyType,Principal[] issuers,Socket socket)
   {
      return alias;
   }

   public String chooseClientAlias(String[] keyType,Principal[] issuers,Socket socket)
   {
      return keyManager.chooseClientAlias(keyType,issuers,socket);
   }

   public String[] getClientAliases(String keyType,Principal[] issuers)
   {
      return keyManager.getClientAliases(keyType,issuers);
   }

   public String[] getServerAliases(String keyType,Principal[] issuers)
   {
      return keyManager.getServerAliases(keyType,issuers);
   }

   /**
    * The parameter hides the field here: the chain is fetched for the alias the caller passes.
    */
   public X509Certificate[] getCertificateChain(String alias)
   {
      return keyManager.getCertificateChain(alias);
   }

   public PrivateKey getPrivateKey(String alias)
   {
      return keyManager.getPrivateKey(alias);
   }
}
