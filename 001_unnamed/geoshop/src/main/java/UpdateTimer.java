/**
 * a special timer which is responsible for updating
 * the other timers in the queue.
 */
public class UpdateTimer extends Timer {
    
    public UpdateTimer()
    {
        name = "UPDATE_QUEUE";
        // The value is in seconds, so the default rescans the timer directory every 30 seconds.
        interval = ConfigDB.getOptionNVL("TIMERQUEUE_INTERVAL","30");
		delay = ConfigDB.getOptionNVL("TIMERQUEUE_DELAY","0");
		script = "";
		description = "";
		state = "ON";
	}
    
    /**
     * load a timer.
     * Always returns true and calculates when next update shall happen.
     * @param fname the timer file name
     * @return <,true>
     */
    public boolean load(String fname)
    {
        // No file is read. Returning true keeps this timer in the queue on every update.
        event_time = calculateNextEvent();
        return true;
    }
    
    /**
     * execute the timer.
     * Updates the timer queue and returns <,true>
     * @return <,true>
     */
    public boolean execute()
    {
        // This runs on the timer queue thread and replaces the queue that run() scans.
        TimerQueue.updateQueue();
        return true;
    }
}
