package com.galvinix.dvbplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs one command line on its own thread and passes the exit code, stdout and stderr to the
 * callback.
 */
public class CommandExec implements Runnable{
    private static final String TAG = "CommandExec";
    private String cmd;
    Process proc = null;
    CommandExecExit exitCallback = null;
    CommandExec(String c)
    {
        cmd = c;
    }

    public interface CommandExecExit {
        public void exit(int exitValue,String out,String err);
    }
    @Override
    public void run()
    {
        int exitValue = 0;
        Runtime runtime = Runtime.getRuntime();
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        Log.w(TAG, "run "+cmd);
        try {
            // Runtime.exec(String) splits the command on whitespace and uses no shell, so quotes
            // and pipes are not interpreted.
            proc = runtime.exec(cmd);
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = reader.readLine()) != null) {
                Log.w(TAG,line);
                out.append(line).append("\n");
            }
            BufferedReader error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            while ((line = error.readLine()) != null) {
                Log.e(TAG,line);
                err.append(line).append("\n");
            }
            // exitValue stays 0 if exec or reading throws. The callback still gets whatever was
            // collected.
            if(proc.waitFor() != 0)
            {
                exitValue = proc.exitValue();
                System.err.println("exit value = " + exitValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(exitCallback!=null)
            exitCallback.exit(exitValue,out.toString(),err.toString());
    }
    public void start(CommandExecExit callback)
    {
        exitCallback = callback;
        Log.w(TAG,"start "+cmd);
        new Thread(this).start();
    }
    /**
     * Called before run has created the process, proc is null and the resulting exception is only
     * logged.
     */
    public void stop()
    {
        try {
            proc.destroy();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
}
