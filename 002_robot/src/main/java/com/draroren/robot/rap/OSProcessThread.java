package com.draroren.robot.rap;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A generic thread for executing system processes with the return output captured
 * in StringBuilders.
 */
public class OSProcessThread extends Thread{
    
    /** The actual system process. */
    protected Process process;
    
    /** A StringBuilder buffer for the output stream produced by the process. */
    protected StringBuilder stdOut;
    
    /** A StringBuilder buffer for the error stream produced by the process. */
    protected StringBuilder errOut;
    
    /** 
     * The process exit value. Available only after the <code>run()</code> method
     * has been completed.
     */
    protected int exitValue = -1;
    
    /** 
     * Creates a new thread with the <code>cmd</code> command array to be executed
     * in the <code>dir</code> directory.
     * <p>
     * The constructor immediately starts executing the process with the output
     * and error streams directed to the respective StringBuilders. You can access
     * the exit value after the <code>run()</code> method has been completed by
     * calling the {@link #getExitValue()} method.
     * <p>
     * @param cmd A list of strings to be executed.
     * @param stdOut A buffer for the standard output stream. 
     * @param errOut A buffer for the error output stream. 
     * @param dir A directory to execute the command in.
     * @throws IOException If an I/O error occurs.
     */
    public OSProcessThread(List<String> cmd,
                           StringBuilder stdOut, StringBuilder errOut, File dir)
    throws IOException{
        // The buffers are filled only when run() completes normally; an interrupted run leaves
        // them untouched.
        this.stdOut = stdOut;
        this.errOut = errOut;
        String[] cmdArray = cmd.toArray(new String[cmd.size()]);
        // The process starts here, in the constructor, so it runs even if this thread is never
        // started. A null environment inherits the current one.
        this.process = Runtime.getRuntime().exec(cmdArray, null, dir);
    }
    
    @Override
    public void run(){
        try{
            // Both streams are drained on their own threads so a full pipe buffer cannot block the
            // process and stall waitFor().
            InputStreamDrain errDrain = new InputStreamDrain(process.getErrorStream());
            InputStreamDrain stdDrain = new InputStreamDrain(process.getInputStream());
            errDrain.start();
            stdDrain.start();
            // The exit value is set before the drains finish, so getExitValue() can return it
            // while the output is still being collected.
            exitValue = process.waitFor();
            // Make sure both drains were completed
            while (errDrain.isAlive() || stdDrain.isAlive()){
                try{Thread.sleep(1);}catch(InterruptedException e){}
            }
            String s = stdDrain.getOutput();
            if(s != null && !s.isEmpty()){
                stdOut.append(s);
            }
            s = errDrain.getOutput();
            if(s != null && !s.isEmpty()){
                errOut.append(s);
            }
        }catch (InterruptedException ex){
            // Only the process is stopped here; the drain threads are left running and no output
            // is appended.
            process.destroy();
        }
    }
    
    /**
     * Unlike the interrupt path in run(), this uses destroyForcibly() and may be called from any
     * thread.
     */
    public void kill(){
        if(process != null){
            process.destroyForcibly();
        }
    }
    
    /**
     * Returns the process exit value. It makes sense to call this method only if
     * the <code>run()</code> method is currently executed or already completed
     * as any value prior to this will mislead you.
     * 
     * @return the process exit value or -1 if the run() method has not been 
     * invoked yet.
     */
    public int getExitValue(){
        return exitValue;
    }
}
