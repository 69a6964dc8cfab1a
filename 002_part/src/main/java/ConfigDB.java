/*
 * Reads and writes this module's configuration through the shared AppServer in ICSServer.app, so
 * each call needs ICSServer.init to have run first. Derived settings fall back in chains: the
 * master URL comes from MASTER, else HOST_URL, else a URL built from the host and HTTP port, and
 * the host comes from HOST, else the local host name.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class ConfigDB
{
public static void initialize()
{
}

public static String getOption(String option)
{
return ICSServer.app.getOption(ICSServer.ModuleName,option);
}

public static String getOptionNVL(String option,String nvl)
{
return ICSServer.app.getOptionNVL(ICSServer.ModuleName,option,nvl);
}

public static Hashtable getOptions()
{
return ICSServer.app.getOptions(ICSServer.ModuleName);
}

public static void setOption(String option,String value)
{
ICSServer.app.setOption(ICSServer.ModuleName,option,value);
}

public static String getTempDir()
{
return ICSServer.app.getTempDir();
}

/**
 * With ICS_COMMAND set, the result is that name under the user dir's bin folder. Otherwise it is
 * derived from ics_dir: "/opt/x/user" loses its five-character "/user" suffix to give
 * "/opt/x/system/bin/ics.exe", while "/opt/x" gives "/opt/x/bin/ics.exe". A null ics_dir without
 * the option yields null.
 */
public static String getICSCommand(String ics_dir)
{
String command=getOption("ICS_COMMAND");

if (command!=null)
	return ICSServer.app.getUserDir()+"/bin/"+command;
else if (ics_dir!=null)
{
	if (ics_dir.endsWith("/user"))
		return ics_dir.substring(0,ics_dir.length()-5)+"/system/bin/ics.exe";
	return ics_dir+"/bin/ics.exe";
}
else
	return null;
}

public static String getServerName()
{
String server=getOption("SERVER_NAME");

if (server!=null)
	return server;

return getHost();
}

public static String getHost()
{
String host=getOption("HOST");

try
{
	if (host==null)
		host=InetAddress.getLocalHost().getHostName();
}
catch (UnknownHostException uhe)
{
}


return host;
}

private static String getHostURL()
{
String url=getOption("HOST_URL");

if (url!=null)
	return url;

return "http://"+getHost()+":"+getHTTPPort();
}

public static String getMaster()
{
String master=getOption("MASTER");


if (master==null)
	master=getHostURL();

return master;
}

private static int getHTTPPort()
{
// HTTP_PORT takes precedence over PORT; a missing value falls back to 3501, and so does a
// non-numeric one, which is also logged.
String ports=getOption("HTTP_PORT");

if (ports==null)
	ports=getOption("PORT");
if (ports==null)
	return 3501;

try
{
	int result=Integer.parseInt(ports);

	return result;
}
catch (NumberFormatException nfe)
{
	Log.syserr("invalid port "+ports);
	return 3501;
}
}

public static boolean getDebug()
{
// Only the exact, case-sensitive value "ON" enables debug output.
String debug=getOptionNVL("DEBUG","OFF");

if (debug.equals("ON"))
	return true;
else
	return false;
}

}
