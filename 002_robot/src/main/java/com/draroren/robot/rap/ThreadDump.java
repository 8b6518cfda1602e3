/*
 * Runs as a daemon thread that waits for a set time, then prints the stack of every other live
 * thread to stderr. When a file is given, it can also write a heap dump. With repeat set, it does
 * this again after each wait until interrupted. An interrupt during the wait ends the thread
 * without output.
 */
package com.draroren.robot.rap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;

/**
 * Dumps status of all threads in JVM to stderr
 * 
 */
class ThreadDump extends Thread {

    /**
     * Wait in milliseconds before each dump. The header shows whole seconds by integer division,
     * so 1500 prints "1s".
     */
    int sleep = 20*1000;
    boolean repeat = false;
    File heapDumpFile;
    
    public ThreadDump (int sleepTimeMs, boolean repeat) {
        this(sleepTimeMs, repeat, null);
    }
   
   public ThreadDump (int sleepTimeMs, boolean repeat, File heapDumpFile) {
       this.sleep = sleepTimeMs;
       this.repeat = repeat;
       this.heapDumpFile = heapDumpFile;
       // Daemon, so it never keeps the JVM running on its own.
       setDaemon(true);
   }

    @Override
    public void run() {
        try {
            List<Thread> l;
            do {
                Thread.sleep(sleep);
                System.err.println("\n=====================\nDump after "+(sleep/1000)+"s\n=====================\n");
                // Snapshot of live threads at this moment; the thread numbers count only printed
                // threads, because this thread is skipped.
                l = new ArrayList(Thread.getAllStackTraces().keySet());
                int i = 1;
                for (Thread t: l) {
                    if (!t.equals(this)) {
                        System.err.println ("Thread #" + (i++) + ": "+t);                            
                        StackTraceElement[] stack = t.getStackTrace();
                        for (StackTraceElement e: stack)
                            System.err.println("   "+e);
                    }
                }
                
                if (heapDumpFile != null) {
                    try {
                        // Removes the previous dump so each run writes a new file at the same
                        // path.
                        if (heapDumpFile.exists())
                            heapDumpFile.delete();
                        createDump (heapDumpFile, true);
                        System.err.println("\nThe heap dump was saved to "+heapDumpFile.getAbsolutePath()+"\n");
                    } catch (RuntimeException re) {
                        System.err.println("Failed to save the heap dump to "+heapDumpFile.getAbsolutePath()+":");
                        re.printStackTrace();
                        // After one failure, heap dumps stop for the rest of the repeats while
                        // thread dumps go on.
                        heapDumpFile = null;
                    }

                }
            } while (repeat);
            
        } catch (InterruptedException e) {
            // Do nothing;
        }
    }
    
    /**
     * Reaches the HotSpot diagnostic MXBean through reflection, so the class needs no compile-time
     * link to com.sun.management. Checked exceptions are wrapped so that run's RuntimeException
     * handler receives them.
     */
    private void createDump(File f, boolean live) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Object bean = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic", clazz);
            Method dumpMethod = clazz.getMethod("dumpHeap", new Class[]{String.class, boolean.class});
            dumpMethod.invoke(bean, new Object[]{f.getAbsolutePath(), live});
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
    
}
