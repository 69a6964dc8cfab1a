package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.UserDB;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.Worker;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.util.Map;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
* FTPConnection - answers FTP client requests.
*/
public
class FTPConnection implements Worker
{
	// Equate with ASCII transfer type:
    public static final String DATA_ASCII = "ASCII";
	// Equate with Image (binary) transfer type:
    public static final String DATA_BIN = "Binary";

	// The control connection socket
    protected Socket 			socket;
	// A PrintWriter built on the output stream
    protected PrintWriter 		outgoing;
	// BufferedReader built on the input stream
    protected BufferedReader 	incoming;
	// Address and port for data connection:
    protected InetAddress 		remoteDataHost;
    protected int 				remoteDataPort;
    // user name for the current session
   	protected String 			user = null;
   	protected String 			password = null;

   	Passive 					passive;

	protected String 			arguments;
    protected Map 				params;

    public void sleep(long milis)
    {
		try 
		{
			Thread.sleep(milis);
		} 
		catch (Exception ex) 
		{
		}
	}
    /**
     * Message requesting user name.
     */
    public static final String USER_HELP =
        "USER username - identify yourself.";
    /**
     * Message requesting password.
     */
    public static final String PASS_HELP =
        "PASS password - specify login password.";
    /**
     * Help message for the PORT command.
     */
    public static final String PORT_HELP =
        "PORT a1,a2,a3,a4,p1,p2 - set up a data port on the client.";
    /**
     * Help message explaining the SITE command.
     */
    public static final String SITE_HELP =
        "SITE command - site specific commands.";
    /**
     * Help message for the NLST (list files) command.
     */
    public static final String NLST_HELP =
        "list all uploaded files.";
    /**
     * Help message for the LIST (list files) command.
     */
    public static final String LIST_HELP =
        "list all uploaded files.";
    /**
     * Help message for the PASV (Passive mode) command.
     */
    public static final String PASV_HELP =
        "PASV - request a data port on the server.";
    /**
     * Help message for the STOR (store) command.
     */
    public static final String STOR_HELP =
        "STOR name - store a file.";
    /**
     * Help message for the RETR (retrieve) command.
     */
    public static final String RETR_HELP =
        "RETR name - retrieve a file.";
    /**
     * Help message for the SYST (System Info) command.
     */
    public static final String SYST_HELP =
        "SYST name - report system version.";
    /**
     * Help message for the HELP command (yes, the HELP command
     * has its own help message.)
     */
    public static final String HELP_HELP =
        "HELP command - information on a command.";
    /**
     * Help message for the NOOP command.
     */
    public static final String NOOP_HELP =
        "NOOP - ignored.";
    /**
     * Help message for the TYPE command.
     */
    public static final String TYPE_HELP =
        "TYPE - ignored.";
    /**
     * Help message for the PWD (print working directory) command.
     */
    public static final String PWD_HELP =
        "PWD - print working directory.";
    /**
     * Help message for the (nonstandard) XPWD (print working directory)
     * command.
     */
    public static final String XPWD_HELP =
        "XPWD - print working directory.";

	/**
     * Help message for the QUIT command.
     */
    public static final String HELP_QUIT =
        "QUIT - close the connection.";
	/**
     * Read a single command line from the client.
     * @result The command entered by the client.
     */
    private String receiveCommand() throws IOException
    {
	    String command;                     // Client's command
	    int space;                          // Index of first space

	    command = incoming.readLine(); // Read a line of text.
	    // Never write the password itself to the log
	    Log.debug("<<< "+((command != null && command.toUpperCase().startsWith("PASS ")) ? "PASS ****" : command));
	    space = command.indexOf(' ');       // Find the first space
	    if (space < 0)
		{
			//  No arguments
	        arguments = null;
	        return command.toUpperCase();
		}
		else
		{
	        arguments = command.substring(space + 1);
	        return command.substring(0, space).toUpperCase();
		}
    }
	/**
     * Send a single-line reply to the client.
     * @parameter string A line of text (as a string).
     */
    private void sendReply(String string)
    {
        outgoing.print(string + "\r\n"); outgoing.flush(); // Print the string, FTP lines end in CRLF
		Log.debug(">>> "+string);
    }


	/**
     * FTPConnection constructor.
     */
    public
    FTPConnection()
    {
        try
        {
        	user = null;
   			password = null;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Build the data connection for a file transfer, either from
     * a pending PASV request or from the address given by PORT.
     */
    public Socket
    buildDataConnection(String fileName, String displayName, String dataType)
    throws Exception
    {
        Socket 	dataSocket;                     // Our end of the data stream

	    Log.debug("buildDataConnection (1)");
	    if (passive != null)
       	{
       		Log.debug("bulding passive mode connection ...");
	        dataSocket = passive.getConnection();
			passive = null;
          	Log.debug("passive mode connection.");
       	}
		else
		{
	        if (remoteDataHost == null)
	        {
	            throw new FTPException("Cannot build data connection: " +
	                "use PORT or PASV first.");
	        }
	       	Log.debug("building active mode connnecion ...");
			try
			{
				// Try to build with local port 20:
				Log.debug("try local port 20");
				dataSocket = new Socket(remoteDataHost, remoteDataPort, InetAddress.getByName(ConfigDB.getFTPHost()), 20);
			}
			catch (Exception ex)
			{
				// If not possible, then use random port:
				Log.debug("try local port != 20");
	            dataSocket = new Socket(remoteDataHost, remoteDataPort);
			}
	        remoteDataHost = null; // Re-request before next connection
          	Log.debug("active mode connection.");
       	}
		Log.debug("socket raddr="+dataSocket.getInetAddress()+":"+dataSocket.getPort()+" "+
					"laddr="+dataSocket.getLocalAddress()+":"+dataSocket.getLocalPort());

	   	Log.debug("buildDataConnection (2)");
		sendReply("150 " + dataType +
	        " data connection opened for " + displayName + ".");
	   	Log.debug("buildDataConnection (3)");
        return dataSocket;
    }

    /*
     * the main loop
     */
	public
	void run(Object data)
	{
	    String 			cmdString;          	// Client's command string
	    boolean 		done = false;
	    String 			errorMessage = null;    // Reply to send to the client
	    try
	    {
	        socket = (Socket) data;

			socket.setSoTimeout(15*60*1000); // 15 minutes

	        outgoing =
	            new PrintWriter(
	                new OutputStreamWriter(socket.getOutputStream()), true);

			incoming = new BufferedReader(
		       	new InputStreamReader(socket.getInputStream()));


	        // Build one argument for reflection dispatches:
            Class[] argClass =
                new Class[]
                {
                    (stringClass != null ? stringClass :
                        (stringClass = lookupClass("java.lang.String")))
                };
            errorMessage = "220 welcome to "+ConfigDB.getAppliName()+".";
            for (;;)
            {
	            sendReply(errorMessage);           // Report the result
	            if (done) break;

               	cmdString = receiveCommand();   // Read the client command;

                if (cmdString == null) continue;
				if (cmdString.equals("QUIT"))
                {
                    if (user != null)
                    {
						Log.message("ftp session closed for user "+user+" at "+socket.getInetAddress());
                    }
                   	errorMessage = "221 Goodbye.";
                   	cmdString = null;
                   	done = true;
                }
				else if ((password == null) && !(cmdString.equals("USER") || cmdString.equals("PASS")))
                {
                   	errorMessage = "530 Please login with USER and PASS.";
                }
                else // This is the main line.
                {
				    // Use reflection to try a command dispatch and filter out
                    // the InvocationTargetException.
                    try
                    {
                        // Find the appropriate command method
                        Method theMethod =
                            getClass().getMethod(cmdString, argClass);
                        // Dispatch on the proper one
                        Object[] theArgs = new Object[]{arguments};
                        errorMessage = (String)theMethod.invoke(this, theArgs);
                    }
                    catch (InvocationTargetException ite)
                    {
                        // Unwrap the instance thrown from reflection.
                        Throwable proxyThrown = ite.getTargetException();
                        if (proxyThrown instanceof FTPException)
                        {
                            // Internally generated error message
                            errorMessage =
							    "550 " +  proxyThrown.getMessage();
                        }
                        else if (proxyThrown instanceof IOException)
                        {
                            // Get I/O error messages
                            errorMessage =
                                "550 I/O Error: "+
                                proxyThrown.getMessage();
                        }
                        else
                        {
                            // Error in the method proper
                            throw ite;
                        }
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        // Command not recognized
                        errorMessage = "500 '" + cmdString +
                            "': command not understood.";
                    }
                }
            }
        }
        catch (SocketException se)
        {
            // Unexpected death of client
        }
        catch (Exception e)
        {
        	Throwable p = e;
        	if (p instanceof InvocationTargetException)
        		p = ((InvocationTargetException) p).getTargetException();
			sendReply("555 Error: "+p.toString().replace('\n',' '));
        }
        finally
        {
			try
			{
				if (incoming != null)
				{
					incoming.close();
					incoming = null;
				}
				if (outgoing != null)
				{
					outgoing.close();
					outgoing = null;
				}
				if (socket != null)
				{
					socket.close();
					socket = null;
				}
			}
			catch (Exception ex)
			{
			}
        }
    }

    /*
     * Action for the USER command.
     */
    public
    String USER(String ousername)
    {
        user = ousername.trim();
       	password = null;
       	if (user == null)
       	{
   			sleep(1000);
       		return "530 Login incorrect.";
       	}
		if (user.compareTo("(none)") == 0)
		{
            user = null; // force 530 status
   			sleep(1000);
            return "530 empty user not allowed.";
		}
		return "331 ftp service ready, send your password.";
    }

    /*
     * Action for the PASS command.
     */
    public
    String PASS(String opassword) throws InterruptedException 
    {
       	if (user == null)
       	{
   			sleep(1000);
       		return "503 Login with USER first.";
       	}
        password = opassword.trim();
		if (password == null)
		{
			// no password given
			user = null;
   			sleep(1000);
            return "530 Login incorrect.";
		}
        else if (password.compareTo("") == 0)
		{
			// emtpy password
			user = null;
			password = null;
   			sleep(1000);
            return "530 empty password not allowed.";
		}

        IServerUser u = UserDB.getUser(user, password);
        if (u == null)
        {
        	Log.security("remote host for FTP request is "+socket.getInetAddress().toString());
        	user = null;
			password = null;
   			sleep(1000);
            return "530 invalid user/password.";
        }
       	if (! (u.canUpload() || u.canDownload()))
       	{
       		// the user cannot do anything
        	Log.security("remote host for FTP request is "+socket.getInetAddress().toString());
        	user = null;
			password = null;
   			sleep(1000);
            return "530 invalid user/password.";
       	}
		else
		{
   			Log.message("ftp session opened for user "+user+" at "+socket.getInetAddress());
            return "230 user "+user+" logged in.";
		}
    }

    /*
     * Action for the PORT command.
     */
    public
    String PORT(String address) throws UnknownHostException
    {
        int lastComma = address.lastIndexOf(',');

        if (lastComma < 0)
        {
            return "500 'PORT " +
                address + "': command not understood.";
        }
        int nextComma = address.lastIndexOf(',', lastComma - 1);
        if (nextComma < 0)
        {
            return "500 'PORT " +
                address + "': command not understood.";
        }
        try
        {
            remoteDataHost = InetAddress.getByName(
                address.substring(0, nextComma).replace(',','.'));
            remoteDataPort =
                (Integer.parseInt(address.substring(nextComma + 1, lastComma)) * 256)
                    + Integer.parseInt(address.substring(lastComma + 1));
        }
        catch (NumberFormatException nfe)
        {
            return "500 'PORT " +
                address + "': command not understood.";
        }
        if (!remoteDataHost.equals(socket.getInetAddress()))
        {
            remoteDataHost = null;
            return "501 'PORT " +
                address + "': data address must match the control connection.";
        }
        return
            "200 PORT command successful (" + remoteDataHost + ":" +
                remoteDataPort + ").";

    }

    /*
     * Action for the SITE command.
     */
    public
    String SITE(String command) throws IOException
    {
    	String 		result = "";

		String cmd = command.trim();
    	if (cmd.toLowerCase().startsWith("set param "))
    	{
    		// set a parameter name value
    		//	param name value
    		String assignment = cmd.substring(10).trim();
    		int pos = assignment.indexOf(" ");
    		String name = "";
    		String value = "";
    		if (pos < 0)
    			name = assignment;
    		else
    		{
    			name =  assignment.substring(0, pos);
    			value = assignment.substring(pos+1);
       		}
    		if (params == null) params = new Map(5);
    		params.put(name,value);
    		return "200 parameter "+name+" set to <"+value+">.";
	    }
    	else if (cmd.startsWith("get params"))
    	{
			if (params != null)
			{
				for (Enumeration e = params.keys(); e.hasMoreElements(); )
				{
					String name = (String)e.nextElement();
					String value = (String)params.get(name);
					result += "200-"+name+" = <"+value+">\r\n";
				}
			}
    		return result+"200 parameter list displayed.";
    	}
		else
		{
	        return "500 unknown command <"+command+">.";
		}
    }

    /**
     * Worker function for the NLST command: sends the names
     * of the uploaded files over the data connection.
     */
    public
    String NLST(String ignore) throws Exception
    {
        try
        {
            Socket dataConnection = buildDataConnection("file list", "file list", DATA_ASCII);
            OutputStream s = dataConnection.getOutputStream();
            PrintWriter w = new PrintWriter(new OutputStreamWriter(s));

			s.write("\r\n".getBytes());

			String[] names = new File(getOutputDir()).list();
			if (names != null)
				 for (int i = 0; i < names.length; i++)
            		s.write((names[i]+"\r\n").getBytes());
			s.write("\r\n".getBytes());
            w.close();
            dataConnection.close();
            // Send positive status to the client.
            return "226 ASCII transfer complete.";
        }
        catch (IOException e)
        {
            return "550 " + e.getMessage().replace('\n',' ');
        }
    }

    /**
     * Worker function for the LIST command: simply
     * dispatches the work to NLST.
     */
    public
    String LIST(String ignore) throws Exception
    {
        return NLST(ignore);
    }

	/**
     * Worker function for the PASV (Passive mode) command
     * and for internal use.
     * @returns a message to be sent on the control connection.
     */
    public
    String PASV(String ignore) throws IOException
    {
       if (passive != null) passive.psock.close();
       passive = new Passive(this);
       passive.start();
       int pport = passive.getPort();
       String addrStr = ConfigDB.getFTPHost().replace('.',',');

       return "227 Entering Passive Mode (" +
          addrStr+',' + (pport >> 8) + ',' + (pport & 0xFF) + ")";
    }


	private static boolean isInside(String baseDir, File target) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	private String getOutputDir()
	{
		String n_output_dir = ConfigDB.getUploadDir()+"/"+user;
		File f = new File(n_output_dir);
		if (! f.exists()) f.mkdir();
		return n_output_dir;
	}

    /**
     * Worker function for the STOR (store) command.
     * and for internal use.
     * @returns a message to be sent on the control connection.
     */
    public
    String STOR(String name) throws Exception
    {
		// check file.upload attribute:
        IServerUser u = UserDB.getUser(user, password);
        if (!u.canUpload())
        {
            return "426 user has no privilege to upload.";
        }

		File f = new File(name);
		String fname = f.getName().trim();
		if (fname.compareTo(".") == 0) return "426 invalid file name "+fname;
		if (fname.indexOf("..") != -1) return "426 invalid file name "+fname;
		if (!isInside(ConfigDB.getUploadDir(), new File(getOutputDir()+"/"+fname)))
			return "426 invalid file name "+fname;



        Socket dataConnection = buildDataConnection(fname, fname, DATA_BIN);

	    InputStream in = dataConnection.getInputStream();

		FileOutputStream out = new FileOutputStream(getOutputDir()+"/"+fname);
	    try
	    {
			Log.message("receiving file "+fname+" from user "+user+" ...");

			byte[] buffer = new byte[8192];

			for(;;)
			{
				int size = in.read(buffer);
				if (size == -1) break;
				out.write(buffer,0,size);
			}
	    	out.close();
	    	out = null;
		    in.close();
		    in = null;
			dataConnection.close();
        	dataConnection = null;


		    Log.message("file "+fname+" received from user "+user+".");

            // Send positive status to the client.
            return "226 upload of "+fname+" complete.";
		}
		catch (Exception ex)
		{
			if (out != null)
			{
				out.close();
				FileUtil.deleteFile(getOutputDir()+"/"+fname);
			}
			if (in != null) in.close();
			if (dataConnection != null) dataConnection.close();

			Log.error("unable to receive input file "+fname);
	    	return  "426 unable to receive input file";
		}
    }

	/**
     * Worker function for the RETR (retrieve) command.
     * @returns a message to be sent on the control connection.
     */
    public
    String RETR(String name) throws Exception
    {
        IServerUser u = UserDB.getUser(user, password);
        if (!u.canDownload())
        {
            return "550 user has no privilige to download.";
        }

		if (name.compareTo(".") == 0) return "550 invalid file name "+name;
		if (name.indexOf("..") != -1) return "550 invalid file name "+name;

		String fname = u.getDownloadDir()+"/"+name;

		File file = new File(fname);
		if (!isInside(u.getDownloadDir(), file)) return "550 invalid file name "+name;
   		if (file.isDirectory())
   		{
  	    	return "550 '"+name+"' is a directory.";
   		}
		// See if the selected file exists and is readable.
   		if (!file.exists())
   		{
	    	return "553 '"+name+"' not found.";
   		}
   		if (!file.canRead())
   		{
	    	return "553 '"+name+"': cannot read.";
   		}

        Socket dataConnection = buildDataConnection(fname, name, DATA_BIN);

        OutputStream s = dataConnection.getOutputStream();

		byte[] buffer = new byte[8192];

		FileInputStream in = new FileInputStream(file);
		for (;;)
		{
			int read = in.read(buffer);
			if (read <= 0) break;
			s.write(buffer,0,read);
		}
		s.flush();
		in.close();
		dataConnection.close();
		// Send positive status to the client.
		return "226 Binary transfer complete.";
    }


    /**
     * Worker function for the SYST command: always reports
     * a fixed system type.
     */
    public
    String SYST(String ignore) throws IOException
    {
        return "215 Windows_NT version 4.0";
    }

	/**
     * Return help for a given single command.
     */
    protected
    String help_single(String helparg)
    {
        helparg = helparg.toUpperCase(); // Standard case for command names
        try {
            Field helpfield = getClass().getField(helparg + "_HELP");
            return "214 " + helpfield.get(this);
        }
        catch (Exception allErrors)
        {
            return "502 '" + helparg + "': No help available.";
        }
    }

    /**
     * Return an overview of all commands.
     */
    protected
    String help_all(String ignore)
    {
        StringBuffer buffer = new StringBuffer();

		buffer.append("214-The following commands are implemented:\r\n   QUIT    ");
 		int col = 1;
		// Discover commands by reflection:
		Method[] candidates = getClass().getMethods();
		for (int i = 0; i < candidates.length; i++)
        {
            Class[] parameters = candidates[i].getParameterTypes();
            String methodName = candidates[i].getName();
            if (!(parameters.length == 1 &&
                parameters[0] == (stringClass != null ? stringClass :
                    (stringClass = lookupClass("java.lang.String")))))
            {
                continue;
            }
            if (methodName.equals(methodName.toUpperCase()))
            {
                // Build a reply string of commands
                if (col == 0) buffer.append("\r\n   ");
				buffer.append(methodName);
                buffer.append(' ');
                for (int k = methodName.length(); k < 7; k++)
                   buffer.append(' ');

				if (++col == 8) col=0;
			}
        }
        buffer.append("\r\n214 Use HELP command' for more information.");
        return buffer.toString();
	 }
    /**
     * Worker function for the HELP command: supplies
     * help messages for commands.
     */
    public
    String HELP(String helparg) throws FTPException
    {
        if (helparg != null)
        {
            return help_single(helparg);
        }
        else
        {
			return help_all(helparg);
       }
    }

    /**
     * Worker function for the NOOP command.
     */
    public
    String NOOP(String ignore)
    {
        return "200 NOOP command successful.";
    }

    /**
     * Worker function for the TYPE command.
     */
    public
    String TYPE(String ignore)
    {
        return "200 Type set to I.";
    }
    /**
     * Worker function for the PWD command.
     */
    public
    String PWD(String ignore)
    {
        return "257 \"/\" is current directory.";
    }

    /**
     * Worker function for the XPWD command. Gives the same
     * reply as PWD.  Officially, this is not standard.
     */
    public
    String XPWD(String ignore)
    {
        return "257 \"/\" is current directory.";
    }

    static Class lookupClass(String classname)
    {
        try
        {
            return Class.forName(classname);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    static Class stringClass;               // Class java.lang.String

    /**
     * Inner class implementing the PassiveThread solution
     */
    static class Passive extends Thread
    {
        private final FTPConnection owner;
        ServerSocket psock;             // Passive socket
        Socket dataSocket;              // Data connection
        Exception error;                // To return exceptions happening in the other Thread

        Passive(FTPConnection owner)
            throws IOException
        {
            this.owner = owner;

            Log.message("building passive mode server socket on "+ConfigDB.getFTPHost()+" ..." );
            // Get a free port:
            psock = new ServerSocket(0, 1, InetAddress.getByName(ConfigDB.getFTPHost()));
            psock.setSoTimeout(60000); // Wait 60secs
            Log.message("done.");
        }

        int getPort() throws IOException
        {
            return psock.getLocalPort();
        }

        synchronized
        Socket getConnection() throws Exception
        {
            // Wait for successful connection, or exceptions
			while (dataSocket == null && error == null)
				wait();
            if (error != null) throw error;
            return dataSocket;
        }

        public synchronized
 		void run()
        {
        	try
        	{
	        	Log.message("waiting for PASV connection on server port "+psock.getInetAddress()+":"+getPort()+" ...");

	            dataSocket = psock.accept();
	            // Force getConnection() to treat a missing socket as an error
                if (dataSocket == null) throw new IOException("Internal error: no connection!");
            }
            catch (Exception ex)
            {
               	error = ex;
            }
            // one connection a listener
            try { psock.close(); } catch (IOException ex) {}
            notify();
        }
    }
}
