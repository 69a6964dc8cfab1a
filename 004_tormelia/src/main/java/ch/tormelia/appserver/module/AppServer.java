package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
	Delivers an interface to call App.Server.
 */
public interface AppServer
	{
	/**
		Returns application bin directory
		@return String of directory (with 
																					trailing separator)
	 */
	public String	getBinDir	();
	/**
		Return data directory for extended information requird by module.
		@return String of directory (with trailing separator 
																					for DOS, "NFS" and "Win95").
	 */
	public String	getDataDir	();
	/**
		Returns free server (host and port).
		@param group						function group name.
		@param timeout					time out as much seconds as
																					we could serve localhost.
		@see #grantFreeServer ( String, long )
		@return string of host+port.
	 */
	public String	getFreeServer		( String group, long timeout );
	/**
		Returns host name of App.Server.
		@return String of hostname.
	 */
	public String	getHost					();
	/**
		Returns App.Server summarized logtail.
		@return Vector of strings.
	 */
	public Vector	getLogTail			();
	/**
		Return module logger for application logging.
	 */
	public Logger	getLogger				( String prefix );
	/*
		Returns mapped fileName by URL.
		@param url							URL.
		@param fname						relative file name.
		@see #getSystemDir ()
		@return String of mapped fileName.
	 */
	public String	getMappedPathByURL		( String url, String fname );
	/**
		Returns versions of modules.
		@return Hashtable of module versions (<cl>String</cl>)
		        <em>module</em> and (<cl>String</cl>) <em>version</em>.
	 */
	public Hashtable getModuleVersions		();
	/** 
		Returns property of a module. 
		@param module						module name.
		@param option						property name.
		@return String of property.
	 */
	public String	getOption				( String module, String option );
	/** 
		Returns property NVL of a module, otherwise default.
	 */
	public String	getOptionNVL			( String module, String option, String def );
	/** 
		Returns property list of all modules. 
		@return Hash table with property list as <cl>String</cl>
		<em>module_name</em>, <cl>Hashtable</cl> of 
		(<cl>String</cl>) <em>property_name</em> and 
		(<cl>String</cl>) <em>property_value</em>.
	 */
	public Hashtable	getOptions			();
	/** 
		Returns property list of a module. 
		@param module						:	module name.
		@return Hash table with properties as <cl>String</cl>
		<em>property_name</em>, <cl>String</cl> <em>property_value</em>.
	 */
	public Hashtable	getOptions			( String module );
	/**
		Returns App-Server root directory.
		@return String of root directory (with trailing separator 
																					for DOS, "NFS" and "Win95").
	 */
	public String	getRootDir		();
	/**
		Returns server name.
		@param url	:	url.
		@return String of server name.
	 */
	public String	getServerNameByURL		( String url );
	/**
		Returns server URL by name.
		@param name	:	server name.
		@return String of server URL.
	 */
	public String	getServerURLByName		( String name );
	/**
		Return vector of connected servers belong to group (functionality).
		@param group						group name.
	 */
	public Vector	getServers				( String group );
	/**
		Return initialized service.
		@param device						device name.
		@param mode							open mode.
		@param timeout					timeout for opening file.
		@return Hashtable with service and port or null otherwise.
	 */
	public Hashtable getService						( String device, 
																						String mode, 
																						long		timeout );
	/**
		Returns App-Server system directory.
		@return String of system directory (with trailing separator 
																					for DOS, "NFS" and "Win95").
	 */
	public String	getSystemDir	();

	/**
		Returns new TemDir.
		@return String of temporary directory string.
	 */
	public String	getTempDir		();
	/**
		Returns App-Server user directory.
		@return String of user directory (with trailing separator 
																					for DOS, "NFS" and "Win95").
	 */
	public String	getUserDir		();

	/**
		Returns free server (host and port).
		@param group						function groupname.
		@param timeout					time out as much seconds as
																					we could serve localhost.
		@see #getFreeServer ( String, long )
		@return string (into which link of host+port).
	 */
	public String grantFreeServer ( String group, 
																	long 		timeout );

	/**
		Register a request server for a given HTTP Get path.
		@param rserver					Module implementing RequestServer.
		@param path							Get path for which the module used
																					 this servlet e.g. <em>/test/NewServlet</em>
	 */
	public void		registerHttpGETServer		( RequestServer rserver, 
																					String path );
	/**
		Register a request server for a given HTTP Post path.
		@param rserver					Module implementing RequestServer.
		@param path							Post path for which the module used
																					 this servlet e.g. <em>/test/NewServlet</em>
	 */
	public void		registerHttpPOSTServer		( RequestServer rserver, 
																					String path );
	/**
		Register URL to connect this server through standard
		SValet service. 
		@see ch.tormelia.appserver.servlet.SServlet
		@param url (e.g. server_host:port/file.s).
	 */
	public void		registerUrl				( String url,
																		String server );
	/** 
		Replaces all the properties in the main property
		list by new one
		@param optlst						:	new properties.
	 */
	public void	setOptions				( Hashtable optlst );
	/**
		Revoke server from server list.
		@param server							server name (e.g. host:port)
		@param removeGrant	flag of removing grants.
	 */
	public void 	revokeServer			( String server, String removeGrant );
	/**
		Send mail with attachment to "to" for delegation "subject | body".
		@param to								address.
		@param subject					subject.
		@param body							body.
		@param attachments					vector of attachment files (full path)
	 */
	public boolean	sendEMail ( String to, String subject, 
																String body, Vector attachments );
	/**
		Send mail to "to" for delegation "subject | body".
		@param to								address.
		@param subject					subject.
		@param body							body.
		@return success or failure.
	 */
	public boolean	sendEMail ( String to, String subject, String body );
	/**
		Unregister URL to connect this server through.
		@see ch.tormelia.appserver.servlet.SServlet
		@param url (e.g. server_host:port/file.s).
	 */
	public void		unregisterUrl				( String url );
	/** 
		Replaces all the properties in a module in the main
		list by new one
		@param module						:	module name.
		@param option						:	property name.
		@param value						:	property value.
	 */
	public void	setOption				( String module, 
																	String option, String value );
	/**
		Returns The current appli-Name.
		@return String of appli-name.
	 */
	public String getAppliName ();
	}
