import ch.tormelia.service.ics.client.ClientSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class for handling of services needed for
 * executing jobs.
 */
public class ICSServerDB
{

    /**
     * set all servers in a service list to "".
     */
    private static void clearServersFromServiceList(Hashtable servicelist)
    {
        for (Enumeration e = servicelist.keys() ; e.hasMoreElements() ;)
        {
            // Only values are replaced and the key set stays the same, so the enumeration remains
            // valid.
            servicelist.put(e.nextElement(), "");
        }
    }

    /**
     * Revokes all services granted to the job.
     * The servers in the services hashlist are reset to "".
     *
     * @param j job
     */
    public static synchronized void revokeServersFrom(Job j)
    {
        // Returns each granted server to the app server and resets its entry to "", so
        // executeService then reports no server granted.
        if (j.getServices() == null)
        {
            return;
        }
        Hashtable sv = j.getServices();
        for (Enumeration e = sv.keys() ; e.hasMoreElements() ;)
        {
            String service = (String) e.nextElement();
            String server = (String) sv.get(service);
            sv.put(service, "");
            GeoShopServer.app.revokeServer(server, "ICSServer");
        }
    }

    /**
     * Grants all services needed by the job.
     * The servers are put in the services hashlist.
     *
     * @param   j job
     * @return  false if no servers are available for granting
     */
    public static synchronized boolean grantServersTo(Job j)
    {
        // Granting is all or nothing. Synchronized together with revoking so jobs do not
        // interleave.
        Hashtable sv = j.getServices();
        if (sv == null)
        {
            // Jobs without a services table need no server and count as granted.
            return true; // job does not need service
        }
        // Cleared first so a revoke after a partial grant finds only servers granted in this call;
        // entries not reached yet are "".
        clearServersFromServiceList(sv);
        for (Enumeration e = sv.keys() ; e.hasMoreElements() ;)
        {
            String service = (String) e.nextElement();
            // Servers are picked based on the job's input size.
            String server = GeoShopServer.app.grantFreeServer(service, j.getInputSize());
            if (server == null)
            {
                revokeServersFrom(j);
                return false;
            }
            sv.put(service, server);
        }
        // Logged only once every service has a server.
        for (Enumeration e = sv.elements() ; e.hasMoreElements() ;)
        {
            String server = (String) e.nextElement();
            String message = "server " + server + " granted to job " + j.getId();
            Log.message(message);
        }
        return true;
    }

    /**
     * Writes the input options down to the optionfile.
     *
     * @param j     job
     * @param options Hashtable with options.
     */
    private static boolean createOptionFile(Job j, String server_url, Hashtable options)
    {
        try
        {
            j.appendToLog("##############################################################################");
            j.appendToLog("");
            j.appendToLog("server_name for service "
                          + options.get("service")
                          + " is:");
            j.appendToLog((String) options.get("server_name"));
            j.appendToLog("");
            j.appendToLog("ics script is:");
            j.appendToLog((String) options.get("script"));
            j.appendToLog("");
            j.appendToLog("input options in ics.opt are:");
            //to execute the script a ics.opt file
            //must be created with input options
            String optfile = j.getTempDir() + "/ics.opt";
            options.put("optfile", optfile);
            FileOutputStream f = new FileOutputStream(optfile);
            for (Enumeration e = options.keys() ; e.hasMoreElements() ;)
            {
                // process option name
                String name = (String) e.nextElement();
                // Non-String values are left out of the file.
                String type = options.get(name).getClass().getName().toUpperCase();
                if (type.indexOf("STRING") < 0)
                {
                    continue;
                }
                // translate optionvalue
                // a line break in a value would start another option line
                String value = GeoShopServer.app.getMappedPathByURL(server_url,(String) options.get(name)).trim().replace('\r', ' ').replace('\n', ' ');
                // write option to options file
                f.write(name.getBytes());
                // Empty values produce a bare name line, for example "silent".
                if (value != null && !value.equals(""))
                {
                    f.write((" " + value).getBytes());
                }
                f.write("\r\n".getBytes());
                j.appendToLog(name + " " + value);
            }
            f.close();

            // input file
            String input = (String) options.get("input");
            if(input!= null)
            {
		j.appendToLog("");
            	j.appendToLog("input file is:");
            	j.appendToLog(input);
            }  
            
            //input_files i.e. files.dat
            String input_files = (String)options.get("input_files");
            // The listing is read here only for the job log; read errors are ignored.
            if(input_files!= null)
            {
		j.appendToLog("");
		j.appendToLog("input files in files.dat are:");
		try 
		{ 
		   FileInputStream in = new FileInputStream(input_files);  		   
		   while(true)  
		   {  
			String file = TextFile.readln(in); 
			if(file == null)
			{
				in.close();
				break;
			}
			j.appendToLog(file);         
		   }  
		}
            	catch(Exception e){} 
            } 
            j.appendToLog("");
            return true;
        }
        catch (Exception e)
        {
            Log.error("unable to create option file for job "
                      + j.getId());
            return false;
        }
    }

    /**
     * Executes a service.
     *
     * @param user  name of user to execute job
     * @param options Hashtable with input options of script.
     * @return  ics exit code
     */
    public static int executeService(Job j,
                                     String service,
                                     String user,
                                     Hashtable options)
    {
        // Returns 1 for missing service setup, -1 when the option file or remote call fails, and
        // otherwise the service's own status.
        Hashtable sv = j.getServices();
        if (sv == null)
        {
            Log.error("no service to execute for job " + j.getId());
            return 1;
        }
        String server = (String) sv.get(service);
        if (server == null)
        {
            Log.error("job " + j.getId() + " does not need service " + service);
            return 1;
        }
        if (server.compareTo("") == 0)
        {
            Log.error("job " + j.getId() + ": no server granted for service " + service);
            return 1;
        }
        // These fixed options overwrite same-named caller entries. Options from the server db are
        // applied afterwards and overwrite them in turn.
        options.put("geoshop", "");
        options.put("service", service);
        options.put("system_dir", ConfigDB.getSystemDir());
        options.put("user_dir", ConfigDB.getUserDir());
        options.put("data_dir", ConfigDB.getDataDir());
        options.put("pool_dir", ConfigDB.getPoolDir());
        options.put("temp_dir", j.getTempDir());
        options.put("upload_dir", ConfigDB.getUploadDir(user));
        options.put("silent", "");
        options.put("success", String.valueOf(3501));
        options.put("job", "" + j.getId());
        options.put("append_log", "");
        // One log file per job id; append_log lets several service runs write to the same file.
        options.put("log", ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
        options.put("server_name", server);

	// get options from serverdb
	Hashtable sopts = GeoShopServer.app.getService(service,null,j.getInputSize());
	if(sopts != null)  
	{  
		for (Enumeration e = sopts.keys() ; e.hasMoreElements() ;)
        	{
			String key = (String)e.nextElement();
			// The "name" entry of the server db is not passed on.
			if (key.equals("name")) continue;
			options.put(key,sopts.get(key));
		}	
	}

        if (!createOptionFile(j,GeoShopServer.app.getServerURLByName(server),options))
        {
            return -1;
        }

        try
        {
            j.appendToLog("##############################################################################");
            j.appendToLog("");
            // The granted entry holds a server name; the URL is looked up from it.
            int status = new ClientSession(GeoShopServer.
                                           app.
                                           getServerURLByName(server))
                                   .executeService(service,options);
            j.appendToLog("");
            return status;
	    }

        catch (Exception e)
        {
            Log.error("exeception in executeService(): " + e);
            return -1;
        }
    }

    /**
     * Executes the first service in service list of job.
     *
     * @param user  name of user to execute job
     * @param options Hashtable with input options of script.
     * @return  ics exit code
     */
    public static int executeFirstService(Job j, String user, Hashtable options)
    {
        Hashtable sv = j.getServices();
        if (sv == null)
        {
            Log.error("job " + j.getId() + " does not need a service");
            return 1;
        }
        // If the table is empty, service stays "", and executeService rejects it with 1.
        String service = "";
        for (Enumeration e = sv.keys() ; e.hasMoreElements() ;)
        {
            service = (String) e.nextElement();
        }
        return executeService(j, service, user, options);
    }

    /**
     * Executes all services in service list of job.
     *
     * @param user  name of user to execute job
     * @param options Hashtable with input options of script.
     * @return  0 if all executions are OK
     */
    public static int executeAllServices(Job j, String user, Hashtable options)
    {
        Hashtable sv = j.getServices();
        if (sv == null)
        {
            Log.error("job " + j.getId() + " does not need a service");
            return 1;
        }
        int status = 0;
        // All services run even after a failure. The shared options table is reused and changed by
        // each call. Any nonzero status, including -1, becomes 1.
        for (Enumeration e = sv.keys() ; e.hasMoreElements() ;)
        {
            if (executeService(j, (String) e.nextElement(), user, options) != 0)
            {
                status = 1;
            }
        }
        return status;
    }
}
