import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Hashtable;

/**
 * class PreUploadJob
 * job class running the pre_upload, main and post_upload scripts for an uploaded file
 *
 */
public class PreUploadJob extends Job
{
	private String inputfile = null;
	private Hashtable formatm = null;
	private Map options;
	private String model = null;
	private java.util.Hashtable sopt; // service options
	private String format = null; // base file format, e.g. "itf"

	/**
	 * The file arrives as inputdir\inputfile and is handled from then on as fname in the job's
	 * temp dir, so inputfile holds fname.
	 */
	public PreUploadJob(String user, String inputdir, String inputfile,
				String fname, java.util.Hashtable formatm)
	{
		create(user);
		this.inputfile = fname;
		this.formatm = formatm;
		this.format = (String)formatm.get("extension");
		sopt = FormatDB.getFirstServiceOptions(formatm);
		
		// Size is read from the original location, so this must run before moveToTempDir.
		inputsize = FileUtil.getFileSize(inputdir+"/"+inputfile);
        setInfo("pre_upload "+format+" for "+fname+" (size="+inputsize+", description="+getDescription(sopt)+")");
        
        {
			setService(FormatDB.getFirstService(formatm));			
		}
		
        moveToTempDir(inputdir, inputfile, fname);
	}

	/**
	 * A service-level pre_upload script takes precedence over the global PRE_UPLOAD option.
	 * Returning 0 when none is configured lets execute go on to the main script.
	 */
	private int executePreUpload()
	{
		String pre_upload_script = (String)sopt.get("pre_upload");
		if(pre_upload_script == null)
			pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");
		if(pre_upload_script == null)
			return 0;	// no pre_upload script associated
		if(options == null)
			return 0;

		// The shared options map is reused by every stage, so each stage overwrites "script"
		// before running.
		options.put("script", pre_upload_script);

		return ICSServerDB.executeService(this,
					FormatDB.getFirstService(formatm), 
					getUser(),
					options);
	}

	/**
	 * upload.email is preferred over order.email. A blank or whitespace-only address sends
	 * nothing.
	 */
	public void email()
	{
		String email = null;
		IServerUser usr = UserDB.getUser(getUser());
		if(usr != null)
		{		
			java.util.Hashtable prefs = usr.getPreferences();
			if(prefs != null)
			{
				email = (String)prefs.get("upload.email");
				if(email == null)
					email = (String)prefs.get("order.email");
			}
		}
		if(email != null && !email.trim().equals(""))
		{
			String email_file = getTempDir()+"/email.txt";
			Hashtable email_opts = new Hashtable(10);
			email_opts.put("inputfile",inputfile);
			FilePreprocessor.process(ConfigDB.getTemplateDir()+"/de"+"/upload_error_email", email_file, email_opts);
			GeoShopServer.app.sendEMail(email, ConfigDB.getAppliName()+": upload of "+inputfile, email_file);
		}
	}

	private void setOptions()
	{
		// create options for services execution
		String ifile = getTempDir()+"/"+inputfile;
		if(format.equals("itf"))
			model = ITFUtil.getModel(ifile);
		options = new Map(100);
		java.util.Hashtable gopt = ConfigDB.getOptions();
		// Service options are merged after the global ones. The fixed keys put below replace any
		// merged entries with the same name.
		Util.mergeHashtables(options, gopt);
		Util.mergeHashtables(options, sopt);

		// and add all other key/value pairs
		ifile = getTempDir()+"/"+inputfile;
		model = null;
		if(format.equals("itf"))
		{
			model = ITFUtil.getModel(ifile);
			options.put("model", model);
		}
		options.put("input", ifile);
		options.put("input_file", FileUtil.getFileName(inputfile));

		// define output_dir and output (output can collide with input !!)
		options.put("output", getTempDir()+"/"+FileUtil.getFileName(inputfile));
		options.put("output_dir", getTempDir());
		options.put("output_file", FileUtil.getFileName(inputfile));

		options.put("upload_dir", ConfigDB.getUploadDir(getUser()));

		options.put("input_dir", ConfigDB.getPoolDir());
		options.put("view_dir", ConfigDB.getLayersDir());
		options.put("user", getUser());
		// put prefix of the server user into options (empty if there is none)
		IServerUser u = UserDB.getUser(getUser());
		if(u != null)
		{
			if(u.getPrefix() != null)
				options.put("prefix", u.getPrefix());
			else
				options.put("prefix","");
		}
		else
			options.put("prefix","");
	}

	/**
	 * On success, inputfile may be switched to a file the script produced, and that name is what
	 * Loader.formatJob receives. Only this stage sends an error email.
	 */
	private int executeMain()
	{
		options.put("script", (String)sopt.get("script"));

		int status = ICSServerDB.executeFirstService(this,
						getUser(), options);

		if(status == 0)
		{
			// if the input file is gone, take the first file in the temp dir with extension 'format'
			if(!FileUtil.fileExists(getTempDir()+"/"+inputfile))
			{
				File f = new File(getTempDir());
				String[] files = f.list();
				// File.list gives no defined order, so "first" is whichever match is listed first.
				// If nothing matches, inputfile stays unchanged.
				for(int i=0; i<files.length; i++)
				{
					if(FileUtil.getExtension(files[i]).equals(format))
					{
						inputfile = files[i];
						break;
					}
				}
			}
		}

		// send email notification in error case and return status
		if(status != 0)
			email();

		return status;
	}

	private int executePostUpload()
	{
		String post_upload_script = (String)sopt.get("post_upload");
		if(post_upload_script == null)
			post_upload_script = ConfigDB.getOption("POST_UPLOAD");
		if(post_upload_script == null)
			return 0;	// no post_upload script associated
		if(options == null)
			return 0;	// nothing to do!

		options.put("script", post_upload_script);

		return ICSServerDB.executeService(this,
					FormatDB.getFirstService(formatm),
					getUser(),
					options);
	}

	/**
	 * format and sopt are re-read because jobReadFrom restores only formatm and inputfile. Each
	 * stage runs only if the previous one returned 0.
	 */
	public int execute()
	{
		this.format = (String)formatm.get("extension");
		sopt = FormatDB.getFirstServiceOptions(formatm);
	  	String copy_log = (String)sopt.get("copy_log");
	  	if(copy_log != null)
	  	{
	  		// A copy_log starting with a slash is taken relative to the root dir.
	  		if(copy_log.startsWith("/"))
	  			setLogCopy(ConfigDB.getRootDir()+copy_log);
	  		else
	  			setLogCopy(copy_log);
	  	}
		
		setOptions();

		int status = executePreUpload();
		if(status == 0)
			status = executeMain();
		if(status == 0)
			status = executePostUpload();

		// start loading of the processed file if all scripts succeeded
		if(status == 0)
		{
			Loader.formatJob(false, formatm, getUser(), getTempDir(),
					inputfile, inputfile, getReturnOptions()); 
		}

		return status;
	}

	public void stop(){ setState(1); }
	
	// Serializeable Implementation
	public PreUploadJob() { super(); }
	/**
	 * Only formatm and inputfile are persisted. Everything else is rebuilt in execute.
	 */
	public void jobWriteTo(SerialOutputStream o)
    {
		o.write2("format", formatm);
		o.write2("input", inputfile);
	}
  
    public void jobReadFrom(SerialInputStream i)
	{    
		String t;
		// Reads until the closing "}" or the end of the stream.
		do {
			t = i.readNextToken();
			if(t == null)
				break;
			if(t.compareTo("}") == 0)
				break;
			if(t.compareTo("format") == 0)
				formatm = (Hashtable)i.read();
			else if(t.compareTo("input") == 0)
				inputfile = (String)i.read();
		} while(true);
	}
}
