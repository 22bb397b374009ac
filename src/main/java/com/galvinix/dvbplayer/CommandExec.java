/*
 * Runs one command line through Runtime.exec on a new thread and hands its exit code and the
 * collected stdout and stderr text to a callback. start stores the callback and launches run; stop
 * destroys the process if one was started.
 */
package com.galvinix.dvbplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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
        // Stays 0 on success; a non-zero code from waitFor is stored as is, for example 1 for a
        // failing command.
        int exitValue = 0;
        Runtime runtime = Runtime.getRuntime();
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        Log.w(TAG, "run "+cmd);
        try {
            // Runtime.exec(String) splits the line on whitespace and runs it without a shell, so
            // pipes and quoting are not interpreted.
            proc = runtime.exec(cmd);
            String line;
            // stderr is read on its own thread, so a command that fills it before closing stdout
            // does not block while this thread waits on stdout
            final BufferedReader error = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    String line;
                    try {
                        while ((line = error.readLine()) != null) {
                            Log.e(TAG,line);
                            err.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            errorReader.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = reader.readLine()) != null) {
                Log.w(TAG,line);
                out.append(line).append("\n");
            }
            errorReader.join();
            // exitValue is -1 if exec or reading throws. The callback still gets whatever was
            // collected.
            if(proc.waitFor() != 0)
            {
                exitValue = proc.exitValue();
                System.err.println("exit value = " + exitValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitValue = -1;
        }
        // The callback runs on this worker thread, not on the thread that called start.
        if(exitCallback!=null)
            exitCallback.exit(exitValue,out.toString(),err.toString());
    }
    public void start(CommandExecExit callback)
    {
        exitCallback = callback;
        Log.w(TAG,"start "+cmd);
        new Thread(this).start();
    }
    public void stop()
    {
        // Before exec has run, proc is null; the resulting exception is caught and only logged.
        try {
            proc.destroy();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
}
