/*
 * Blocks on standard input until one line or end of input arrives, logs it and ends the process
 * with status 1; any exception is silently swallowed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

class ConsoleCommandThread extends Thread
{
    public void run()
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            Log.message(">>> waiting for terminate ...");
            String command = in.readLine();
            Log.message(">>> received command <" + command + ">");
            Log.message(">>> System.exit()");
            System.exit(1);
        }
        catch (Exception e)
        {
        }
    }
}
