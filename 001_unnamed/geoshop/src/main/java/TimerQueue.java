import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * the timer queue.
 */
public class TimerQueue implements Runnable {
    
    // the timer thread and the event queue 
    private static Thread timerqueue = null;
    /**
     * This is shared by every TimerQueue. Each construction adds one more UpdateTimer to it.
     */
    private static Vector queue = new Vector(10);
            
    /**
     * construct the timer queue.
     */
    public TimerQueue()
    {
        // one UpdateTimer, also after disable and enable
        if ( searchTimer("update_queue") == null )
            queue.add(new UpdateTimer());
    }
    
    /**
     * display the timer queue for debugging purposes.
     */
    public static void displayQueue()
    {
        Log.message("TIMER_QUEUE");
        for ( int i=0; i<queue.size(); i++ )
        {
            Timer t = (Timer)queue.elementAt(i);
            Log.message("   timer "+t.getName()+
                " event time "+
                (new Date(t.getEventTime())).getHours() + ":" +
                (new Date(t.getEventTime())).getMinutes() + ":" +
                (new Date(t.getEventTime())).getSeconds()
                );
        }
        Log.message("END TIMER_QUEUE");
    }
    
    private static Timer searchTimer(String name)
    {
        for ( int i=0; i<queue.size(); i++ )
        {
            Timer t = (Timer)queue.elementAt(i);
            // Callers pass a lowercase name, so the match ignores case.
            if ( t.getName().toLowerCase().equals(name) )
                return t;
        }
        return null;
    }
    
    /**
     * update the timer queue.
     * The timer queue is updated, if the timer configurations on disk were changed.
     * Timer configurations, which have been deleted are removed.
     * New timers are added.
     */
    public static void updateQueue()
    {
        // load all timer files
        Vector new_queue = new Vector(10);

        // (re-)-load all known timers from file system
        String dir = ConfigDB.getTimerDir();
        // Each queued timer reloads from <name>.tim. Timers whose file is gone or invalid are
        // dropped, and UpdateTimer always stays because its load() returns true.
        for ( int i=0; i<queue.size(); i++ )
        {
            Timer t = (Timer)queue.elementAt(i);
            if ( t.load(dir + "/" + t.getName() + ".tim") )
                new_queue.add(t);
        }
        
        // search for new timers
        String[] files = (new File(dir)).list();
        for ( int i=0; i<files.length; i++ )
        {
            // Names are lowercased so that a file already queued under a different case is not
            // added twice.
            if ( files[i].toLowerCase().endsWith(".tim") )
            {
                // remove .tim from file name
                String name = files[i].substring(0,files[i].length()-4).toLowerCase();
                Timer t = searchTimer(name);
                if ( t != null )
                    continue;
                // create a new timer
                t = new Timer();
                if ( t.load(dir + "/" + files[i]) )
                    new_queue.add(t);
            }
        }
        
        // The queue is replaced as a whole, and run() picks up the new list on its next scan.
        queue = new_queue;
    }
    
	/**
	 * the thread function of the timer queue.
	 */
	public void run()
	{
	    while ( true )
	    {
	        try
	        {
	            // search next timer event
                Timer t = null;
                // The earliest event wins, and on a tie the first timer stays. The queue always
                // holds the UpdateTimer, so t is set.
                for ( int i=0; i<queue.size(); i++ )
                {
                    Timer tt = (Timer)queue.elementAt(i);
                    if ( t == null )
                        t = tt;
                    else
                        if ( tt.getEventTime() < t.getEventTime() )
                        {
                            t = tt;
                        }
                }
	            
	            // sleep until t fires
	            long ct = System.currentTimeMillis();
	            // execute() moves the event time forward, so the rescan finds the next timer.
	            // Sleeping only until the earliest event lets new timers from an UpdateTimer run
	            // be seen within its interval.
	            if ( t.getEventTime() <= ct )
	            {
	                t.execute();
	                continue;
	            }
	            
	            // the queue is searched again after waking up
	            Thread.sleep(t.getEventTime() - ct);
            }
	        catch ( InterruptedException ie )
	        {
	            // An interrupt from shutdown() ends the thread. Other errors are logged and the
	            // loop continues.
	            return;
	        }
	        catch ( Exception e )
	        {
	            Log.error("Timer exception",e);
	        }
	    }
    }
	
	public static void enable()
	{
	    // one thread at a time
	    if ( timerqueue != null )
	        return;
	    timerqueue = new Thread(new TimerQueue());
	    timerqueue.start();
    	ConfigDB.setOption("TIMERQUEUE","ON");
    	
		Log.message("timer queue enabled.");
    }
    
    public static void shutdown()
	{
	    // This is valid only after enable(), since the thread is null before.
	    timerqueue.interrupt();
	    timerqueue = null;
	}
	
	public static void disable()
	{
	    shutdown();
    	ConfigDB.setOption("TIMERQUEUE","OFF");
    	
		Log.message("timer queue disabled.");
	}
}
