/*
 * Declares, without implementing, what a module can ask of its host server: per-module options,
 * directory paths and host name, named loggers, mail sending, a registry of server names and URLs
 * with service lookup, granting and revoking, and HTTP POST and GET request handlers registered by
 * extension.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;

import java.util.Hashtable;
import java.util.Vector;

public interface AppServer {
	/** configuration methods **/
	public String getOption(String module, String option);
	public void setOption(String module, String option, String value);
	/**
	 * Options here and in getOptions pass as raw Hashtables, so key and value types are not
	 * checked at compile time.
	 */
	public void setOptions(Hashtable options);
	public String getOptionNVL(String module, String option, String nvl);
	public Hashtable getOptions();
	public Hashtable getOptions(String module);
	
	/** environment access **/
	public String getTempDir();
	public String getDataDir();
	public String getUserDir();
	public String getSystemDir();
	public String getBinDir();
	public String getRootDir();
	public String getHost();
	
	/** get a module related logger **/
	public Logger getLogger(String log);

	/** email support **/
	public boolean sendEMail(String dest, String subject, String body);
	public boolean sendEMail(String dest, String subject, String body, Vector attach);

	/** server management **/
	public String getServerURLByName(String name);
	public String getServerNameByURL(String url);
	public String getMappedPathByURL(String url, String path);
	public String getAppliName();
	public Hashtable getModuleVersions();
	public Vector getLogTail();
	public void registerUrl(String name, String url);
	public void unregisterUrl(String url);
	/**
	 * The service lookups take a long timeout, and the interface does not fix its unit.
	 */
	public Hashtable getService(String service, String type, long timeout);
	public String getFreeServer(String service, long timeout);
	public String grantFreeServer(String service, long timeout);
	public void revokeServer(String service, String url);
	public Vector getServers(String service);

	/** HTTP server registry **/
	public void registerHttpPOSTServer(RequestServer server, String extension);
	public void registerHttpGETServer(RequestServer server, String extension);
}
