package ch.tormelia.appserver.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each job on one of a fixed number of threads. Every job gets a new instance of
 * the worker class, so no state is carried from one job to the next.
 */
public class ThreadPool
{
   private ExecutorService threads;
   private Class worker;

   public ThreadPool(int size,Class worker)
   {
      this.threads = Executors.newFixedThreadPool(size);
      this.worker = worker;
   }

   public void doWork(final Object data)
   {
      threads.execute(new Runnable()
      {
         public void run()
         {
            try
            {
               java.lang.reflect.Constructor c = worker.getDeclaredConstructor();
               c.setAccessible(true);
               ((Worker) c.newInstance()).run(data);
            }
            catch (Exception e)
            {
               Log.error("unable to run worker " + worker.getName(),e);
            }
         }
      });
   }
}
