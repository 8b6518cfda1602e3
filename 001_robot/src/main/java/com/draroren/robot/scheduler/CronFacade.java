/*
 * Static gateway to cron4j scheduling that works whether or not the library is present.
 * isCronAvailable tries once to load a cron4j class and a reflectively created CronProxy, and on
 * failure adds cron4j JARs from the installation directory to the plugin class path and retries;
 * the outcome is cached. Each public operation first calls isCronAvailable, then either delegates
 * to the shared proxy or throws IllegalStateException. The class also serves as the FilenameFilter
 * that picks out those JARs.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.regex.Pattern;

/**
 * An interface to the cron4j scheduling framework. The cron4j based
 * implementation is loaded through reflection, so that it is used when the
 * JAR is available but it is also possible to run Robot without the JAR present.
 */
public class CronFacade implements FilenameFilter {
   /**
    * Shared by all callers; stays null if neither loading attempt succeeded.
    */
   private static CronProxy proxy;
   /**
    * Set in a finally block, so loading is attempted only on the first call and later calls return
    * the cached outcome, even after a failure.
    */
   private static boolean loaded = false;
   /**
    * The whole file name must match, case-sensitively: cron4j.jar and cron4j-core.jar pass,
    * mycron4j.jar does not.
    */
   private static final Pattern CRON4J_JAR_PATTERN = Pattern.compile("cron4j.*[.]jar");
   
   /**
    * Five asterisk fields, the cron pattern that fires every minute.
    */
   public static final String DEFAULT_TIME_ENTRY = "* * * * *";
   
   private CronFacade() {
   }
   
   /**
    * Determines whether the cron4j framework is available or not.
    * @return true if cron4j could be loaded from the class path or from the
    * installation directory, false otherwise
    */
   public static boolean isCronAvailable() {
       if (!loaded) {
           // The proxy class is looked up by name in this package, so no compile-time reference to
           // it is needed.
           String implClass = CronFacade.class.getPackage().getName() + ".Cron4JProxy";
           try {
                // Loading a cron4j class first makes the attempt fail before the proxy is created
                // when the library is absent.
                Class.forName("it.sauronsoftware.cron4j.TaskTable");
                Class clazz = Class.forName(implClass);
                Constructor constructor = clazz.getConstructor();
                proxy = (CronProxy)constructor.newInstance();
           } catch (Throwable t) {
                // listFiles returns null when the path is not a readable directory, which the next
                // check handles.
                File [] jars = new File(Utils.getInstallPath()).listFiles(new CronFacade());
                if (jars != null && jars.length > 0) {
                    for (File f: jars) {
                         try {
                             // A JAR that cannot be added is reported on the console and skipped;
                             // the remaining JARs are still tried.
                             PluginManager.addURL(f.toURI().toURL());
                         } catch (Throwable e) {
                           System.out.println("Failed to load " + f.getAbsolutePath() + ": " + e.getMessage());
                         }
                    }
                    // Repeats the same loading steps with the added JARs; a second failure is
                    // swallowed and proxy stays null.
                    try {
                        Class.forName("it.sauronsoftware.cron4j.TaskTable");
                        Class clazz = Class.forName(implClass);
                        Constructor constructor = clazz.getConstructor();
                        proxy = (CronProxy)constructor.newInstance();
                    } catch (Throwable e) {
                    }
                }
            } finally {
                loaded = true;
            }
        }
        return proxy != null;
   }
   
   public static void compile(String cronPattern)
         throws IllegalArgumentException, IllegalStateException {
      // Checking the pattern is left to the proxy; the facade only guards availability.
      if (isCronAvailable())
           proxy.compile(cronPattern);
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }
   
   public static void start() 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           proxy.start();
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }
   
   public static void stop() 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           proxy.stop();
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }
   
   public static String schedule(String schedulingPattern, Runnable task) 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           return proxy.schedule(schedulingPattern, task);
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }
   
   public static void deschedule(String id) 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           proxy.deschedule(id);
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }
   
   public static void setDaemon(boolean on) 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           proxy.setDaemon(on);
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }

   public static boolean isRunning() 
         throws IllegalArgumentException, IllegalStateException {
      if (isCronAvailable())
           return proxy.isRunning();
      else
        throw new IllegalStateException("The cron4j library was found neither on the class path nor in the installation directory!");
   }

   /**
    * Only the file name is tested; dir is ignored.
    */
   public @Override boolean accept(File dir, String name) {
        return CRON4J_JAR_PATTERN.matcher(name).matches();
    }
}
