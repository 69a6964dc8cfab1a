/*
 * Runs a Job handed over as worker data: run opens the job's log, executes the job, closes the
 * log, then revokes the job's servers through ICSServerDB even when an exception was caught.
 */
import ch.tormelia.appserver.util.Task;
import ch.tormelia.appserver.util.Worker;

/**
* An instance of this class executes a job object and logs its outcome.
*/
public class RunnableJob implements Worker
{
  private void execute(Job j)
  {
    try
    {
      Log.message("executing job "+j.getId()+": "+j.getInfo()+" ...");
      int state = j.execute();
      if (state==0)
      {
        // On success a ProductJob's state is not changed here; other jobs are set to state 4.
        if (!(j instanceof ProductJob)) j.setState(4);
        Log.message("job "+j.getId()+" done.");
      }
      else
      {
        j.setState(1);
        if (state == Task.TASK_ABORTED_BY_ADMIN)
        {
          Log.message("job "+j.getId()+": "+j.getInfo()+" stopped by admin.");
        }
        else
        {
          Log.syserr("job "+j.getId()+": "+j.getInfo()+" terminated abnormally.");
        }
      }
    }
    catch (Exception e)
    {
      j.setState(1);
      Log.error("unexpected job error",e);
      Log.syserr("job "+j.getId()+": "+j.getInfo()+" terminated abnormally.");
    }
    // Reached after success, failure or a caught exception alike.
    j.wakeup();
  }

  public void run(Object data)
  {
    Job j = (Job)data;
    try
    {
      j.createLog();

      execute(j);

      j.closeLog();
    }
    catch (Exception e)
    {
      Log.error("Job exception",e);
    }
    ICSServerDB.revokeServersFrom(j);

    System.gc();
  }
}
