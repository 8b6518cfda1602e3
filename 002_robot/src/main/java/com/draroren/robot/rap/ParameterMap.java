package com.draroren.robot.rap;

import com.draroren.robot.rap.images.ImageManager;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the configuration parameters and manages their persistence.
 */
class ParameterMap extends HashMap<String, Object> implements RAP3Constants{
    
    /** 
     * A priority sorted list of configuration files. The first item points
     * to the preferred location of the config file, all other items are used
     * as read only defaults.
     */
    final Config[] CONFIGS = {
        new Config(APP_CONFIG_DIR.getAbsolutePath() + File.separator + "rapagent.cfg", true),
        new Config(new File(Tools.getInstallPath(), "rapagent.cfg").getAbsolutePath(), false),
    };
    
    /** 
     * The active config file to which params are written. Can be either the 
     * config file located in App diectory if loaded from there or the first
     * writable config file.
     */
    private File configFile;
    
    /** 
     * A lock held over a opened stream to the config file to prevent multiple
     * instances of the app using the same configuration.
     */
    private volatile FileLock lock;
    
    /** Specifies whether the map is currently loading. */
    private boolean loading = false;
    
    /** 
     * The stateless params. Backed up by the base map so that they can survive
     * any loading of the params from file or restoring parameters from an AuthResponseBean
     * (when refreshing the token). 
     */
    private Map<String, Object> statelessParams;
    
    /** Specifies whether the unlock shutdown hook hs been registered. */
    private boolean hooked = false;
    
    /**
     * Holds listeners notified when parameters are added or set via the <code>put()</code>
     * method. Note, only the <code>put()</code> triggers the listener but not <code>putAll()</code>.
     */
    private final List<PropertyChangeListener> listeners = 
            Collections.synchronizedList( new ArrayList<>(5) );
    
    /** 
     * Creates a new instance of ParamsMap.
     */
    public ParameterMap(){
    }
    
    /**
     * The flag keeps repeated calls from lock() and loadParams() from registering more than one
     * shutdown hook.
     */
    private void hook(){
        if(!hooked){
            Runtime.getRuntime().addShutdownHook(new Unlock());
            hooked = true;
        }
    }
    
    /**
     * Make a copy of the <code>m</code> map's parameters.
     * 
     * @param m The ParamsMap to be copied.
     */
    public void copy(ParameterMap m){
        // The base entries are copied first; put() is overridden, so each copied entry can fire
        // listeners and may save the file.
        putAll(m);
        if(m.statelessParams != null){
            // The stateless map is copied rather than shared, so later changes to either map do
            // not affect the other.
            statelessParams = new HashMap<>();
            statelessParams.putAll(m.statelessParams);
        }
    }
    
    /**
     * On JVM exit this releases the config lock and then moves a newer backup over the config
     * file. Release runs first so the file is no longer locked when it is replaced.
     */
    private class Unlock extends Thread{
        
        public Unlock(){
        }
        
        @Override
        public void run() {
            FileLock lock = ParameterMap.this.lock;
            if(lock != null){
                try{
                    lock.release();
                }catch (IOException ex){
                    ex.printStackTrace();
                }finally{
                    // The field is cleared even if release fails, so no later path tries to
                    // release it again.
                    ParameterMap.this.lock = null;
                }
            }
            if(configFile != null){
                restoreFromBackup(configFile);
            }
        }
    }
    
    /**
     * saveParams() writes only to "<config>~". This promotes that backup to the real file when it
     * is non-empty and newer than the config.
     */
    private static void restoreFromBackup(File configFile){
        if(configFile != null){
            File backup = new File(configFile.getPath() + "~");
            if(backup.exists() && backup.length() > 0 
            && backup.lastModified() > configFile.lastModified()){
                // Replace the main config with the backup because it is newer
                configFile.delete();
                // If renaming fails, for example because the target is locked or on another
                // volume, the file is copied instead. The backup is deleted only when the sizes
                // match.
                if(!new File(backup.getPath()).renameTo( new File( configFile.getPath() ))){
                    try {
                        copyFile(backup, configFile);
                        if(backup.length() == configFile.length()){
                            backup.delete();
                        }
                    }catch (IOException ex){
                        ex.printStackTrace();
                    } 
                }
            }
        }
    }

    /**
     * Merges configuration parameters from the <code>configFile</code> file. If
     * successfully read the parameters are merged to this map.
     * 
     * @param configFile A config file to be merged to this map.
     * @return a list of parameters that have been merged or <code>null</code> if 
     * nothing has been merged.
     */
    List<String> merge(File configFile){
        // Unlike loadParams(), this overwrites existing values and does not decrypt "word"
        // parameters.
        List<String> l = new ArrayList<>();
        Properties p = new Properties();
        FileInputStream in = null;
        try{
            in = new FileInputStream(configFile);
            p.load(in);
            for(String param: STORED_PARAMS){
                String s = p.getProperty(param);
                if(s != null){
                    if(param.contains("word")){ // Secret parameters are imported as they are
                    }
                    put(param, s);
                    l.add(param);
                    if("rap.agent.debug".equals(param) && System.getProperty("rap.debug") == null){
                        System.setProperty("rap.debug", s);
                    }
                }
            }
            if(RAP3Client.isDebug()) Tools.log("Configuration imported from " + configFile);
        }catch (IOException ex){
            // Any read failure, a missing file included, is reported as LockedException.
            throw new LockedException(ex);
        }finally{
            if(in != null){
                try{
                    in.close();
                }catch (IOException ex){
                }
            }
        }
        // An empty result is returned as null, not as an empty list.
        return l.isEmpty() ? null : l;
    }
    
    /**
     * Loads configuration parameters from the config files in {@link #CONFIGS}.
     * Parameters which already have a value are not overwritten. The editable
     * config file is used for persistence operations.
     * <p>
     * @throws LockedException If a lock cannot be acquired on the configuration.
     */
    public void loadParams() throws LockedException{
        // While loading is set, put() does not save, so loading does not write back the file it is
        // reading.
        loading = true;
        try{
            Properties p = new Properties();
            // Configs are read in priority order. Since existing values are never overwritten, the
            // first file that defines a parameter wins.
            for(Config c: CONFIGS){
                Tools.log("Looking for the config file at " + c.path);
                File f = new File(c.path);
                // The editable config is created empty if absent so it can be locked and saved to
                // later; a failure to create it is reported as LockedException.
                if(c.editable && !f.exists()){
                    try{
                        if(!f.getParentFile().exists()){
                            f.getParentFile().mkdirs();
                        }
                        f.createNewFile();
                    }catch (IOException ioe){
                        throw new LockedException();
                    }
                }
                if(f.canRead()){
                    if(c.editable){
                        // A newer backup left by an earlier run is promoted before reading, so its
                        // values are the ones loaded.
                        restoreFromBackup(f);
                    }
                    FileInputStream in = null;
                    try{
                        in = new FileInputStream(f);
                        p.load(in);
                        for(String param: STORED_PARAMS){
                            String s = p.getProperty(param);
                            if(s != null){
                                // Unencrypt the secret parameters
                                if(param.contains("word")){ // Check passwords and words
                                    // If decryption fails, read() returns the stored text as is,
                                    // so plain-text values still load.
                                    s = read(s);
                                }
                                // Make sure the value is not already defined!!
                                boolean isAlreadyDefined = get(param) != null && !get(param).toString().trim().isEmpty();
                                if(!isAlreadyDefined && s != null && !s.trim().isEmpty()){
                                    put(param, s);
                                }
                                // An explicit rap.debug system property takes precedence over the
                                // config value.
                                if("rap.agent.debug".equals(param) && System.getProperty("rap.debug") == null){
                                    System.setProperty("rap.debug", s);
                                }
                            }
                        }
                        if(RAP3Client.isDebug()){
                            if(c.editable){
                                Tools.log("Configuration loaded from " + c.path);
                            }else{
                                Tools.log("Default configuration loaded from " + c.path);
                            }
                        }
                        if(c.editable){
                            configFile = f;
                        }
                    }catch (IOException ex){
                        throw new LockedException(ex);
                    }finally{
                        if(in != null){
                            try{
                                in.close();
                            }catch (IOException ex){
                            }
                        }
                    }
                }
            }
            // The lock is taken only after all files have been read and only when the editable
            // config exists.
            if(configFile != null){
                hook();
                lock(configFile);
            }
            
            // Robot autodetection: if the Robot home directory is not set try
            // to find the installation.
            String home = (String)get("rap.agent.robotHome");
            boolean invalid = home == null || home.trim().isEmpty();
            if(!invalid){
                Tools t = Tools.getInstance();
                File f = t.getRobotStartExecutable(home);
                if(f == null || !f.exists()){
                    invalid = true;
                }
            }
            // A missing home, or a home without a start executable, starts autodetection. A found
            // path is saved at once, although loading is still set.
            if(invalid){
                File homeDir = findRobot();
                if(homeDir != null){
                    home = homeDir.getAbsolutePath();
                    put("rap.agent.robotHome", home);
                    if(RAP3Client.isDebug())  Tools.log("Detected Robot installation at " + home);
                    saveParams();
                }else if(RAP3Client.isDebug()){
                    Tools.log("Robot home is not configured and no installation was found.");
                }
            }else if(RAP3Client.isDebug()){
                Tools.log("Using the Robot home of " + home);
            }
        }finally{
            loading = false;
        }
    }
    
    /**
     * Acquires the lock on the <code>f</code> file reference.
     * @param f The file to be locked.
     * @throws LockedException If a lock cannot be acquired.
     */
    private void lock(File f){
        // A lock already held is reused; tryLock() may return null when another process holds the
        // lock, and that is reported as LockedException.
        FileLock lock = this.lock;
        if(lock == null){
            try{
                FileChannel ch = new RandomAccessFile(f, "rw").getChannel();
                this.lock = ch.tryLock();
                if(this.lock == null){
                    ch.close();
                    throw new LockedException();
                }
                hook();
            }catch (IOException e){
                throw new LockedException();
            }catch(OverlappingFileLockException of){
                if(RAP3Client.isDebug()) of.printStackTrace();
            }
        }
    }
    
    /**
     * Sets a value of the parameter and updates the config file at the same time.
     * <p>
     * @param key The parameter name.
     * @param value The parameter value.
     * @return the previous value associated with key, or null if there was no 
     * mapping for key (a null return can also indicate that the map previously 
     * associated null with key).
     */
    @Override
    public Object put(String key, Object value){
        Object o = get(key);
        Object ret;
        // A key held in the stateless map moves into the base map on its first differing write. An
        // equal value returns early, with no event and no save.
        if(statelessParams != null && statelessParams.containsKey(key)){
            if(o != null && o.equals( value )){
                return o;
            }
            ret =statelessParams.remove(key);
            super.put(key, value);
            firePropertyChange(key, o, value);
        }else{
            ret = super.put(key, value);
            firePropertyChange(key, o, value);
        }
        // The file is saved only for stored parameters whose value actually changed, and only
        // after a config file has been set up.
        if(!loading && configFile != null && STORED_PARAMS_LIST.contains(key)
        && (o == null || !o.equals(value))){
            saveParams();
        }
        return ret;
    }
    
    /**
     * Creates a properties instance to be stored in the config file. Eligible 
     * parameters are retrieved from this map and the passwords are obfuscated
     * before writing.
     * 
     * @return a Properties object.
     */
    Properties createProperties(){
        Properties p = new Properties();
        for(String param: STORED_PARAMS){
            Object s = get(param);
            if(s != null){
                // Encrypt the secret parameters
                if(param.contains("word")){ // Check passwords and words
                    // Secret values are encrypted on every save; if encryption fails, write()
                    // returns the plain text and that is what gets stored.
                    s = write(s.toString());
                }
                p.put(param, s);
            }
        }
        return p;
    }
    
    /**
     * Saves the persistent parameters to a file. The preferred configuration 
     * file is located in the {@link RAP3Constants#APP_CONFIG_DIR application config
     * directory} or the one from which the parameters have been loaded.
     * <p>
     * The method is automatically triggered from the {@link #put(java.lang.String, java.lang.Object) } 
     * method as long as no parammeters are loading. 
     */
    public void saveParams(){
        Properties p = createProperties();
        // The editable config is used when no file was loaded; this assumes CONFIGS contains one
        // editable entry.
        File f = configFile;
        if(f == null){
            // We can be sure, only the CONFIGS[0] is editable!
            for(Config c: CONFIGS){
                if(c.editable){
                    f = new File(c.path);
                    break;
                }
            }
        }
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try{
            File backup = new File(f.getPath() + "~");
            if(RAP3Client.isDebug()) Tools.log("Saving configuration to " + backup);
            // Only the backup file is written. The real config is replaced by restoreFromBackup()
            // at the next load or at shutdown.
            out = new FileOutputStream(backup);
            p.store(out, null);
            out.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }finally{
            if(in != null){
                try{
                    in.close();
                }catch (IOException ex){
                }
            }
            if(out != null){
                try{
                    out.close();
                }catch (IOException ex){
                }
            }
        }
    }
    
    /**
     * Copies a content from the specified file into another one. This method uses
     * NIO FileChannel.
     * 
     * @param in Source file.
     * @param out Destination file.
     * @throws IOException On I/O error.
     */
    public static void copyFile(File in, File out) 
    throws IOException{
        final FileChannel sourceChannel = new FileInputStream(in).getChannel();
        final FileChannel destinationChannel = new FileOutputStream(out).getChannel();
        // Each transfer is capped just under 64 MB: 64*1024*1024 - 32*1024 = 67,076,096 bytes. The
        // loop repeats because transferTo() can copy fewer bytes than asked.
        int maxCount = (64 * 1024 * 1024) - (32 * 1024);
        long size = sourceChannel.size();
        long position = 0;
        while(position < size){
            position += sourceChannel.transferTo(position, maxCount, destinationChannel);
        }
        sourceChannel.close();
        destinationChannel.close();
    }
    
    /**
     * Finds the most probable location of the Robot installation.
     * @return the Robot installation path or <code>null</code> if no Robot has
     * been found.
     */
    File findRobot(){
        // Try to read robot.cfg, this is the best option
        Properties cfg = Tools.getInstance().readRobotCfg();
        if (cfg != null) {
            String path = cfg.getProperty("installDir");
            if (path != null && !path.trim().isEmpty()) {
                File f = new File(path, "robot.jar");
                if (f.exists() && f.isFile()) {
                    // The Robot dir has been identified but we prefer use the folder as 
                    // installed to "/Applications" on macOS.
                    Tools.getInstance();
                    // A matching macOS application folder takes precedence over the raw
                    // installDir.
                    File p = Tools.getMacAppFolder(path);
                    if(p == null) {
                        p = f.getParentFile();
                    }
                    return p;
                }
            }
        }
        
        // Next: try to identify the per-OS typical locations
        Tools.getInstance();
        // Fixed locations are checked in a set order, and the first one containing robot.jar is
        // returned.
        if(Tools.isWindows()){
            // On Windows check typical paths
            File f = new File("C:\\Program Files (x86)\\T-Plan\\Robot\\robot.jar");
            if(f.exists() && f.isFile()){
                return f.getParentFile();
            }
            f = new File("C:\\Program Files\\T-Plan\\Robot\\robot.jar");
            if(f.exists() && f.isFile()){
                return f.getParentFile();
            }
            f = new File("C:\\Program Files (x86)\\HeartCore\\Robo\\robot.jar");
            if(f.exists() && f.isFile()){
                return f.getParentFile();
            }
            f = new File("C:\\Program Files\\HeartCore\\Robo\\robot.jar");
            if(f.exists() && f.isFile()){
                return f.getParentFile();
            }
        }else if(Tools.isMac()){
            // On macOS check the typical application bundles
            String paths[] = {
                "/Applications/TPlanRobot.app",
                "/Applications/HCRobo.app"
            };
            for(String path: paths){
                File f = new File(path);
                if(f.exists() && f.isDirectory()){
                    return f;
                }
            }
        }
        // Could not find the path in any common location
        return null;
    }
    
    private static String write(String s){
        try{
            // The first 16 bytes of a bundled resource form the AES-128 key, and the IV is fixed,
            // so equal plaintexts give equal ciphertexts. read() must use the same key and IV.
            InputStream in = ImageManager.class.getResourceAsStream("robot16.png");
            byte[] SALT = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
            byte[] key = new byte[16];
            in.read(key);
            SecretKey keySpec = new SecretKeySpec(key, "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(SALT);
            Cipher aesCbc = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            aesCbc.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encryptedBytes = aesCbc.doFinal(s.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(encryptedBytes).replace("\n", "");
        }catch (Exception e){
            // Any failure returns the input unchanged.
            return s;
        }
    }
    
    private static String read(String s){
        try{
            // This must match write() exactly; if decoding or decryption fails, the input is
            // returned unchanged.
            InputStream in = ImageManager.class.getResourceAsStream("robot16.png");
            byte[] SALT = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
            byte[] key = new byte[16];
            in.read(key);
            SecretKey keySpec = new SecretKeySpec(key, "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(SALT);
            Cipher aesCbc = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            aesCbc.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] data64 = Base64.getDecoder().decode(s);
            byte[] encryptedBytes = aesCbc.doFinal(data64);
            return new String(encryptedBytes, Charset.forName("UTF-8"));
        }catch (Exception e){
            return s;
        }
    }
    
    static String getInstallPath(Class clazz){
        File f = getJarFile(clazz);
        if(f != null){
            return f.getParent();
        }else{
            // When the class is not in a jar, the directory is worked out from the class file's
            // URL by removing "file:" and the class path suffix.
            String thisPath = clazz.getName().replace(".", "/") + ".class";
            try{
                URI url = clazz.getClassLoader().getResource(thisPath).toURI();
                String s = url.getPath();
                if(s.startsWith("file:")){
                    s = s.substring(s.indexOf("file:") + "file:".length());
                }
                if(s.endsWith(thisPath)){
                    s = s.substring(0, s.length() - thisPath.length());
                }
                return s;
            }catch (URISyntaxException ex){
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    
    static File getJarFile(Class clazz){
        String s = null;
        String thisPath = clazz.getName().replace(".", "/") + ".class";
        try{
            ClassLoader loader = clazz.getClassLoader();
            if(loader == null) loader = ClassLoader.getSystemClassLoader();
            URL u = loader.getResource(thisPath);
            if(u == null) return null;
            URI url = u.toURI();
            String protocol = url.getScheme();
            // Only "jar:" URLs are handled; the part before "!" is the jar file's own URL.
            if(protocol == null || !protocol.equals("jar")) return null;
            String path = url.getRawSchemeSpecificPart();
            s = path.substring(0, path.indexOf("!"));
            URI uri = new URL(s).toURI();
            return new File (uri);
        }catch(IllegalArgumentException ex){
            if(ex.getMessage().contains("URI is not hierarchical")){
                throw new IllegalArgumentException("ERROR: Can't retrieve the installation path from the Java class loader. You seem to use the Eclipse' export feature to package Robot with your code. This is not supported. To fix this issue locate the \"Library Handling\" panel in Eclipse and select the \"Extract required libraries into generated JAR\" option");
            }else{
                throw ex;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns an information whether the plug-in has a graphical user interface
     * for managing plug-in's parameters. If <code>true</code> is returned, the 
     * {@link #getParamGUI() } method can be used to return a displayable Window.
     * @return <code>true</code> if a GUI is available, <code>false</code> if not.
     */
    public boolean hasParamGUI(){
        return false;
    }

    /**
     * Returns a GUI for editing the plug-in's parameters. This method is invoked
     * only if {@link #hasParamGUI() } returns <code>true</code>.
     * @return an AWT window or <code>null</code> if {@link #hasParamGUI() }
     * returns <code>false</code>.
     */
    public Window getParamGUI(){
        return null;
    }
    
    /**
     * Returns an event ('TYPE') ID for a RAP event using the event mapping as
     * defined by the currently connected RAP server.
     * 
     * @param type The event constant to be resolved.
     * @return The event TYPE ID as defined by the current RAP server instance.
     */
    int getEventType(RAPEventType type){
        // The map must already be populated from the server; a missing map and a missing entry
        // throw different exception types.
        Map<RAPEventType,Integer> typeMap = (Map<RAPEventType,Integer>)get("eventmap");
        if(typeMap == null){
            throw new IllegalArgumentException("Event table is not populated!");
        }
        Integer i = typeMap.get(type);
        if(i == null){
            throw new IllegalStateException("Internal error: the '" + type + "' event is not recognized by the RAP server!");
        }
        return i;
    }
    
    /**
     * Returns an appropriate logging level configured by the current RAP server.
     * 
     * @return The configured level.
     */
    RAPConfigLogLevel getLogLevel(){
        RAPConfig c = (RAPConfig)get("rapconfig");
        if(c == null){
            throw new IllegalArgumentException("RAP configuration is not populated!");
        }
        return c.getLogLevel();
    }
    
    @Override
    public Object get(Object key){
        // Stateless values shadow base entries, but a null stateless value falls through to the
        // base map.
        if(statelessParams != null){
            Object o = statelessParams.get(key);
            if(o != null){
                return o;
            }
        }
        return super.get(key);
    }

    /**
     * Returns a default identifier of the Robot license server as relevant to 
     * the current OAuth token, that is set in the current plan info response.
     * 
     * @return The address or <code>null</code> if not set or the current response
     * is not available.
     */
    String getDefaultRobotLicenseServerAddress(){
        AuthResponseBean b = (AuthResponseBean)get("tokenBean");
        if(b != null && b.data != null && b.data.rapConfig != null){
            return b.data.rapConfig.defaultRobotLicense;
        }
        return null;
    }

    /**
     * The given map is stored as is, not copied, so later changes made by the caller show through
     * get().
     */
    void setStatelessParams(Map<String, Object> statelessParams){
        this.statelessParams = statelessParams;
    }
    
    /**
     * Registers a properyChange listener notified when parameters are modified using the {@code put()}
     * method.
     * 
     * @param listener A listener to be added.
     * @return {@code true} if the listener has been successfully added and {@code false} in case
     * the listener was not added because it is already registered.
     */
    boolean addListener(PropertyChangeListener listener){
        if(listener == null) throw new IllegalArgumentException("The listener argument may not be null.");
        synchronized(listeners){
            if(!listeners.contains(listener)){
                listeners.add(listener);
                return true;
            }else{
                return false;
            }
        }
    }
    
    /**
     * Listeners are called while the list lock is held, so a listener that registers another
     * listener from another thread would block.
     */
    void firePropertyChange(Object key, Object oldValue, Object newValue){
        synchronized(listeners){
            if(!listeners.isEmpty()){
                PropertyChangeEvent e = new PropertyChangeEvent(this, key.toString(), oldValue, newValue);
                for(PropertyChangeListener l: listeners){
                    l.propertyChange(e);
                }
            }
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////
    
    private final class Config{
        final String path;
        final boolean editable;
        public Config(String path, boolean editable){
            this.path = path;
            this.editable = editable;
        }
    }
}
