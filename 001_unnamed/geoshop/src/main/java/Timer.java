import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.ics.client.ClientSession;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A GeoShopServerNG timer.
 */
public class Timer {

	// timer options
	protected String name;
	protected String description;
	protected String interval;
	protected String delay;
	protected String script;
	protected String service;
	protected String state;
	protected String appserver_log;

	// the time of the next event
	protected long event_time = -1;

	// optional user defined timer options
	protected Hashtable topts = null;

	/**
	 * get the name of the timer.
	 * @return the name of the timer.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * parse a time string.
	 * Time strings have the form hh:mm:ss, mm:ss or ss.
	 * @param s the time string to parse
	 * @return the time value in milliseconds.
	 */
    protected long parseTimeString(String s)
    {
        // "01:30:15" gives 3600000+1800000+15000 = 5415000 ms, and "90" gives 90000. Text with
        // more than three parts, or starting with ':', fails in parseLong.
        long value = 0;
        int ind = s.lastIndexOf(":");
        long f = 1000; // seconds
        
        if ( ind > 0 )
        {
            value = Long.parseLong(s.substring(ind+1)) * f;
            s = s.substring(0,ind);
            ind = s.lastIndexOf(":");
            f *= 60; // minutes
            if ( ind > 0 )
            {
                value += Long.parseLong(s.substring(ind+1)) * f;
                s = s.substring(0,ind);
                f *= 60; // hours
                return (value + (Long.parseLong(s) * f));
            }
            else
                return (value + (Long.parseLong(s) * f));
        }
        else
        {
            return (Long.parseLong(s) * f);
        }
    }
    
    /**
     * calculate the next time this timer should fire.
     * @return the absolute time at which this timer fires
     * -- combined from delay and interval settings --.
     */
    protected long calculateNextEvent()
    {
        long ct = System.currentTimeMillis();
        long interval = parseTimeString(this.interval);
        long delay = parseTimeString(this.delay);
            
        // Events fall on whole multiples of the interval since the epoch (UTC), plus delay. With
        // interval 3600 s, delay 600 s and a current time of 10:20, r is 10:10, which has passed,
        // so the event is 11:10. The interval must not be zero.
        long r = (ct/interval)*interval + delay;
        if ( r > ct )
            return r;
        return r+interval;
    }
    
    /**
     * get the next event.
     * @return the time of the next event
     */
    public long getEventTime()
    {
        return event_time;
    }
    
    /**
     * load a timer.
     * @param fname the timer file name
     * @return <,true> if successful, otherwise <,false>
     */
    public boolean load(String fname)
    {
        try
        {
        
            // Name and script are required. Missing options default to an interval of 3600 s,
            // delay 0, service "timer", and state and appserver_log ON.
            topts = (Hashtable)SerialInputStream.loadObject(fname);
            if ( topts == null )
            	return false;
            	
            name = (String)topts.get("name");
            if ( name == null )
            	return false;
            	
            description = (String)topts.get("description");
            if ( description == null )
            	description = "";

	    interval = (String)topts.get("interval");
            if ( interval == null )
            	interval = "3600";
            	
            delay = (String)topts.get("delay");
            if ( delay == null )
            	delay = "0";

	    script = (String)topts.get("script");
            if ( script == null )
            	return false;
            	
            service = (String)topts.get("service");
            if ( service == null )
            	service = "timer";
            	
            state = (String)topts.get("state");
            if ( state == null )
            	state = "ON";

            appserver_log = (String)topts.get("appserver_log");
            if ( appserver_log == null )
            	appserver_log = "ON";
            	
            long next_event = calculateNextEvent();
            // A reload only moves the pending event earlier, so a longer interval takes effect
            // after the current event fires.
            if ( event_time < 0 || next_event < event_time )
            {
        	    event_time = next_event;
            }
            
        }
        catch ( Exception e )
        {
        	Log.error("Timer.load():",e);
        	return false;
        }
        
        return true;
    }
    
    /**
	 * create a timer options file.
	 */
	private boolean createOptionFile(String server_url, String temp_dir, Hashtable options)
	{
		
		try
		{
			String optfile = temp_dir + "/ics.opt";
			// "optfile" is added to the caller's table before writing, so the file lists its own
			// path. Each value is mapped and trimmed, and an empty value writes the name alone.
			options.put("optfile", optfile);
			
			FileOutputStream f = new FileOutputStream(optfile);
			Enumeration e = options.keys();
			while ( e.hasMoreElements() )
			{
				String name = (String)e.nextElement();
				String value = GeoShopServer.app.getMappedPathByURL(server_url, (String)options.get(name)).trim();
				
				f.write(name.getBytes());
				if ( !(value == null || value.equals("")) )
					f.write((" " + value).getBytes());
				f.write("\r\n".getBytes());
			}
			f.close();
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * return the number of seconds of the event time since
	 * 04.01.80 23:00:00 ( local time ).
	 */
	private long getGPSTime()
	{
		// The deprecated Date constructor counts years from 1900 and months from 0, in the local
		// time zone. The fractional seconds are truncated toward zero.
		Date d = new Date(80,0,4,23,0,0);
		return (long)((event_time - d.getTime())*0.001);
	}
    
    /**
     * execute the timer.
     * The timer calls the script associated to the timer.
     * @return <,true> if the script execution request was sent to the
     *  client, otherwise <false>.
     */
    public boolean execute()
    {
        // calculate next event
        event_time = calculateNextEvent();
        
        //
        // now execute timer script ...
        //
		if ( state.equals("OFF") )
		{
		    // this timer is disabled
		    return true;
		}
		else
        {
            if ( appserver_log.equals("ON") )
        	    Log.message("executing timer "+getName()+" ...");
		}
        
        // The event time has already advanced, so every failure below waits for the next slot
        // instead of firing again at once.
        try
        {
            // get a free server
            String server = GeoShopServer.app.getFreeServer(service, 0L);
            if ( server == null )
                return false;

            // create options
            Hashtable options = new Hashtable(100);

            // 1) global options
            Hashtable gopt = ConfigDB.getOptions();
            // The special keys below are put last, so they replace any global or timer option with
            // the same name.
            Util.mergeHashtables(options, gopt);

            // 2) timer options
            if ( topts != null )
            	Util.mergeHashtables(options, topts);

            // 3) special options
            options.put("timer", getName());
            options.put("event_time", "" + event_time);
		    options.put("event_date", new Date(event_time).toString());
			options.put("gps_time", "" + getGPSTime());

            // Each timer reuses its own temp directory, and its script log is written there.
            String temp_dir = ConfigDB.getTempDir() + "/" + getName() + "_timer";
	        FileUtil.createDirectory(temp_dir);
            options.put("temp_dir", temp_dir);
           
	    	options.put("view_dir", ConfigDB.getLayersDir());
      		options.put("upload_dir", ConfigDB.getUploadDir(null));
      		String logfile = temp_dir + "/timer.log";
            options.put("log", logfile);
            options.put("geoshop", "");
            options.put("service", service);

			options.put("system_dir", ConfigDB.getSystemDir());
	        options.put("user_dir", ConfigDB.getUserDir());
            options.put("data_dir", ConfigDB.getDataDir());
            options.put("silent", "");

	        if ( !createOptionFile(server, temp_dir, options) )
			{
				Log.error("unable to create option file for timer "+getName());
				return false;
			}
			
			   ClientSession cs = new ClientSession(server);
	        
		// An exit code of 0 from the service counts as success.
		if ( cs.executeService(service, options) == 0 )
		{
		    // created NO error
		    return true;
		}
		else
		{
		    Log.error("unable to execute script for timer "+getName()+", see "+logfile+" for details");
		    return false;
		}
		
        }
        catch ( Exception e )
        {
            return false;
        }
    }
    
    /**
     * display the timer for console or log file.
     */
    public void display()
    {
    	Log.message("timer");
    	Log.message("   name = "+name);
    	Log.message("   description = "+description);
    	Log.message("   interval = "+interval);
    	Log.message("   delay = "+delay);
    	Log.message("   state = "+state);
    	Log.message("end_timer");
    }
    
}
