/**
 * Shuts down the job queue on an OS shutdown request, logging each step.
 */
class ShutdownThread extends Thread
{
    public void run()
    {
        Log.message("processing os shutdown request ...");
        JobQueue.shutdown();
        Log.message("server stopped.");
    }
}
