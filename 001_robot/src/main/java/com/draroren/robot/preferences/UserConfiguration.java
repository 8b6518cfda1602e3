package com.draroren.robot.preferences;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user configuration: the user's preferences and the values the Robot remembers between
 * sessions. It is a properties file in the user's configuration folder,
 * <code>~/.robot/robot.cfg</code>, which the agent reads too. The file is loaded at the first
 * use of {@link #getInstance()} and saved on exit and by {@link #saveConfiguration()}.
 * <p>
 * Keys without a value in the file fall back to the defaults shipped in
 * <code>DefaultConfiguration.properties</code> beside this class. Values in the
 * {@link #getOverrideTable() override table} take precedence over both and are never saved.
 * Lists are stored as one string of items separated by semicolons.
 */
public class UserConfiguration {

    /** Folder of the configuration file, relative to the user home. */
    static final String CONFIG_DIR = ".robot";

    /** Name of the configuration file. */
    static final String CONFIG_FILE_NAME = "robot.cfg";

    /** Separator of list items. */
    private static final String LIST_SEPARATOR = ";";

    /**
     * Guarded by the class lock of getInstance().
     */
    private static UserConfiguration instance;

    /** The values set in this configuration. */
    protected final Properties values = new Properties();

    /** Values used when {@link #values} has none for a key. */
    private final Properties defaults;

    /** Values that take precedence and are not saved. */
    private final Map<String, Object> overrideTable = Collections.synchronizedMap(new HashMap<String, Object>());

    /** Listeners, either {@link ConfigurationChangeListener}s or weak references to them. */
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    /**
     * Creates an empty configuration.
     * @param defaults the values used when the configuration has none for a key.
     */
    UserConfiguration(Properties defaults) {
        this.defaults = defaults;
    }

    /** Creates an empty configuration held in memory only, e.g. the state of a wizard. */
    public UserConfiguration() {
        this(null);
    }

    /**
     * Returns the user configuration. The first call loads it from the configuration file and
     * makes it be saved on exit.
     * @return the user configuration.
     */
    public static synchronized UserConfiguration getInstance() {
        if (instance == null) {
            Properties defaults = new Properties();
            // The resource is looked up beside this class. When it is missing the stream is null
            // and the defaults stay empty.
            try (InputStream in = UserConfiguration.class.getResourceAsStream("DefaultConfiguration.properties")) {
                if (in != null) {
                    defaults.load(in);
                }
            } catch (IOException ex) {
                // Errors are printed and loading goes on, so the defaults may be only partly
                // loaded.
                ex.printStackTrace();
            }
            UserConfiguration cfg = new UserConfiguration(defaults);
            File f = getConfigurationFile();
            // Without a file the configuration starts with the defaults only.
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    cfg.values.load(in);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            instance = cfg;
            // Registered only once, because this block runs only while instance is null. The hook
            // calls getInstance() again, which returns the instance set just above.
            Runtime.getRuntime().addShutdownHook(new Thread("UserConfiguration saver") {
                @Override
                public void run() {
                    saveConfiguration();
                }
            });
        }
        return instance;
    }

    /**
     * Saves the user configuration to the configuration file. Errors are printed.
     */
    public static void saveConfiguration() {
        // Calling this before any other use loads the file first and then writes it back.
        UserConfiguration cfg = getInstance();
        File f = getConfigurationFile();
        // The result of mkdirs is ignored. If the folder can't be created, the failure shows up as
        // the IOException of the stream below.
        f.getParentFile().mkdirs();
        // Locks the values while they are written, so the stored file reflects one consistent
        // state.
        synchronized (cfg.values) {
            // FileOutputStream truncates the file first, so a failure while storing leaves a
            // partial file behind.
            try (OutputStream out = new FileOutputStream(f)) {
                cfg.values.store(out, null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static File getConfigurationFile() {
        return new File(new File(System.getProperty("user.home"), CONFIG_DIR), CONFIG_FILE_NAME);
    }

    /**
     * Returns the override table. Its values take precedence over the configuration values of the
     * same key and they are not saved.
     * @return the modifiable override table.
     */
    public Map<String, Object> getOverrideTable() {
        return overrideTable;
    }

    /** Returns the value of a key as text: the override, the own value or the default. */
    private String getValue(String key) {
        // The order is: override, then own value, then default. A null override falls through just
        // like a missing one. A null key throws NullPointerException from values.
        Object o = overrideTable.get(key);
        if (o == null) {
            o = values.get(key);
        }
        if (o == null) {
            // defaults is null for a PreferenceContainer and for the public constructor.
            return defaults == null ? null : defaults.getProperty(key);
        }
        // toString() is used because values and the override table may hold other objects than
        // text.
        return o.toString();
    }

    /** Sets or (for null) removes a value and fires an event when the value has changed. */
    private void setValue(String key, String value) {
        // The effective values before and after are compared, so an event fires only when what the
        // getters return actually changes. Setting a key that is hidden by an override fires
        // nothing, and neither does removing a value equal to its default.
        String old = getValue(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        if (!Objects.equals(old, getValue(key))) {
            fireConfigurationChanged(key);
        }
    }

    /**
     * Returns a text value.
     * @param key the key.
     * @return the value, or null when not set.
     */
    public String getString(String key) {
        return getValue(key);
    }

    /**
     * Sets a text value.
     * @param key the key.
     * @param value the value; null removes the value.
     */
    public void setString(String key, String value) {
        setValue(key, value);
    }

    /**
     * Returns a boolean value.
     * @param key the key.
     * @return the value, or null when not set.
     */
    public Boolean getBoolean(String key) {
        String s = getValue(key);
        // Any text other than "true", ignoring case, gives false rather than an error.
        return s == null ? null : Boolean.valueOf(s);
    }

    /**
     * Sets a boolean value.
     * @param key the key.
     * @param value the value; null removes the value.
     */
    public void setBoolean(String key, Boolean value) {
        setValue(key, value == null ? null : value.toString());
    }

    /**
     * Returns an integer value.
     * @param key the key.
     * @return the value, or null when not set.
     * @throws NumberFormatException when the value is not an integer.
     */
    public Integer getInteger(String key) {
        String s = getValue(key);
        // Integer.valueOf does no trimming and no rounding, so "1.5" or "5 " throws.
        return s == null ? null : Integer.valueOf(s);
    }

    /**
     * Sets an integer value.
     * @param key the key.
     * @param value the value (its integer part is stored); null removes the value.
     */
    public void setInteger(String key, Number value) {
        // intValue() truncates, so 2.9 is stored as "2". A long beyond the int range wraps around.
        setValue(key, value == null ? null : Integer.toString(value.intValue()));
    }

    /**
     * Returns a color value stored as a hexadecimal RGB number, e.g. "ff0000" (a leading '#' is
     * allowed).
     * @param key the key.
     * @return the color, or null when not set.
     * @throws NumberFormatException when the value is not a hexadecimal number.
     */
    public Color getColor(String key) {
        String s = getValue(key);
        if (s == null) {
            return null;
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        // Color(int) reads the low 24 bits and is always opaque. "ff0000" gives 16711680, which is
        // red. Eight digits such as "80ff0000" exceed the int range and throw.
        return new Color(Integer.parseInt(s, 16));
    }

    /**
     * Returns a list of texts.
     * @param key the key.
     * @return a new modifiable list, or null when not set.
     */
    public List<String> getListOfStrings(String key) {
        String s = getValue(key);
        if (s == null) {
            return null;
        }
        List<String> l = new ArrayList<String>();
        // Without this check an empty text would split into [""] instead of an empty list.
        if (!s.isEmpty()) {
            // split() takes a regular expression, and ";" has no special meaning there. Trailing
            // empty items are dropped: "a;b;" gives [a, b], while "a;;b" keeps the empty middle
            // item.
            Collections.addAll(l, s.split(LIST_SEPARATOR));
        }
        return l;
    }

    /**
     * Sets a list value; the items are stored as texts.
     * @param key the key.
     * @param list the list; null removes the value.
     */
    public void setListOfObjects(String key, List<?> list) {
        // Items are written with toString(), so a null item becomes "null". An item containing ';'
        // reads back as two items.
        setValue(key, list == null ? null : join(list));
    }

    /**
     * Returns a list of numbers, e.g. "10;20" gives [10, 20]. Integers are returned as
     * {@link Integer}s, other numbers as {@link Double}s.
     * @param key the key.
     * @return a new modifiable list, or null when not set.
     * @throws NumberFormatException when an item is not a number.
     */
    public List<Number> getListOfNumbers(String key) {
        List<String> l = getListOfStrings(key);
        if (l == null) {
            return null;
        }
        List<Number> numbers = new ArrayList<Number>(l.size());
        for (String s : l) {
            try {
                // Integer is tried first: "10" gives 10, "2.5" gives 2.5, and "3000000000"
                // overflows int and becomes a Double. A text that is neither number throws from
                // Double.valueOf.
                numbers.add(Integer.valueOf(s));
            } catch (NumberFormatException ex) {
                numbers.add(Double.valueOf(s));
            }
        }
        return numbers;
    }

    /**
     * Sets a list of numbers.
     * @param key the key.
     * @param list the list; null removes the value.
     */
    public void setListOfNumbers(String key, List<? extends Number> list) {
        setValue(key, list == null ? null : join(list));
    }

    private static String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            // The separator goes before every item but the first. An empty list gives "", which
            // reads back as an empty list, not null.
            if (sb.length() > 0) {
                sb.append(LIST_SEPARATOR);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Returns the values set in this configuration. A configuration held in memory, e.g. the
     * state of a wizard, may keep other objects than text there.
     * @return the modifiable map of the values.
     */
    public Map<Object, Object> getMap() {
        // Changes made through the map bypass setValue, so they fire no event.
        return values;
    }

    /**
     * Removes a value. A key with a default value gets the default back.
     * @param key the key.
     */
    public void remove(String key) {
        // Only the own value is removed. An override for the key still wins.
        setValue(key, null);
    }

    /**
     * Adds a listener of configuration changes.
     * @param listener the listener.
     */
    public void addConfigurationListener(ConfigurationChangeListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    /**
     * Adds a listener held through a weak reference, so that the configuration doesn't keep it
     * alive. It is dropped once it has been collected.
     * @param listener the weak reference to the listener.
     */
    public void addConfigurationListener(WeakReference<ConfigurationChangeListener> listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener, whether it was added directly or through a weak reference.
     * @param listener the listener.
     */
    public void removeConfigurationListener(ConfigurationChangeListener listener) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is allowed.
        // Every matching entry is removed, including duplicates.
        for (Object o : listeners) {
            if (o == listener || (o instanceof WeakReference && ((WeakReference<?>) o).get() == listener)) {
                listeners.remove(o);
            }
        }
    }

    /** Notifies the listeners about a change of the value of a key. */
    private void fireConfigurationChanged(String key) {
        ConfigurationChangeEvent evt = new ConfigurationChangeEvent(this, key);
        // Listeners added during notification miss this event. An exception from a listener stops
        // the remaining ones and reaches the setter's caller, after the value has already been
        // written.
        for (Object o : listeners) {
            ConfigurationChangeListener l;
            if (o instanceof WeakReference) {
                l = (ConfigurationChangeListener) ((WeakReference<?>) o).get();
                if (l == null) {
                    // A collected listener is dropped only here, when an event fires.
                    listeners.remove(o);
                    continue;
                }
            } else {
                l = (ConfigurationChangeListener) o;
            }
            l.configurationChanged(evt);
        }
    }
}
