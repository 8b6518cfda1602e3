package com.draroren.robot.scripting.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.gui.project.ProjectGUIFacade;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.xml.sax.SAXException;

/**
 * This class is a convenience class for storing the project properties. It
 * can be read from and written to the project XML descriptor file tprproject.xml.
 * 
 */
public class ProjectBean extends AbstractXMLBean
{
	/** The project path (the directory containing the whole project file structure) */
	private File path;

	/** 
	 * Set to true if this instance represents a loaded project loaded from the
	 * project descriptor (<tt>tprproject.xml</tt>).
	 */
	private boolean loaded = false;
    
    /** The currently loaded project or null, if there's no project loaded. */
    private static ProjectBean currentProject;
    
    /** Version of the project descriptor format. */
    public static final int DESCRIPTOR_VERSION = 1;

    /** The name of the project descriptor, tprproject.xml. */
    public static final String PROJECT_FILE_NAME = "tprproject.xml";
    
    /** The key of the configuration key referencing the last open project. */
    public static final String CFG_LAST_PROJECT = "project.lastProject";
    
    /** The key of the configuration key referencing all recently open projects. */
    public static final String CFG_RECENT_PROJECTS = "project.recent";
    
    /* Additional XML tags and attributes */
    private static final String VERSION = "ver";
    private static final String TVERSION = "tver";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String PATHS = "paths";
    private static final String CREATED_DATE = "date";
    private static final String LAST_MODIFIED_DATE = "lastmod";
    private static final String TEMPLATES = "templates";
    private static final String REPORTS = "reports";
    private static final String SCHEDULES = "schedules";
    private static final String EDITORS = "editors";
    
    /** A format for formatting dates. */
    private final static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm");
    
    /** A FileFilter accepting directories only. */
    private static final DirectoryFileFilter df = new DirectoryFileFilter(); 
  
    /** A FilenameFilter accepting files named PROJECT_FILE_NAME only. */
    private static final ProjectDescriptorFileFilter pdf = new ProjectDescriptorFileFilter();

    /** A list of change listeners. */
    private static final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    
    private static final List propertyListeners = new ArrayList();

    private static final Object propertyLock = new Object();
    
    private static PropertyChangeSupport support = new PropertyChangeSupport(listeners);
    
    /** Script directory change types. */
    public static String PROPERTY_CHANGE_SCRIPT_CREATED = "newScript"; 
    public static String PROPERTY_CHANGE_IMAGE_CREATED = "newImage"; 
    public static String PROPERTY_CHANGE_REPORT_CREATED = "newReport"; 
    public static String PROPERTY_CHANGE_SCRIPT_DELETED = "scriptDeleted"; 
    public static String PROPERTY_CHANGE_SCRIPT_MOVED = "scriptMoved"; 
    public static String PROPERTY_CHANGE_IMAGE_DELETED = "imageDeleted"; 
    public static String PROPERTY_CHANGE_REPORT_DELETED = "reportDeleted"; 
    public static String PROPERTY_PROJECT_STRUCTURE_CHANGED = "projectStructureChanged"; 
    public static String PROPERTY_CHANGE_SCHEDULE_CREATED = "scheduleCreated"; 
    public static String PROPERTY_CHANGE_SCHEDULE_MOVED = "scheduleMoved"; 
    public static String PROPERTY_CHANGE_SCHEDULE_DELETED = "scheduleDeleted"; 
    
    private static File USER_HOME = new File(System.getProperty("user.home"));
    
	public ProjectBean(File path, boolean createOnDisk) throws IOException, SAXException
    {
    	if (path == null)
    		throw new IllegalArgumentException("Project path can not be null!");
        this.path = path;

        // Default layout relative to the project root. A descriptor loaded from disk may later
        // replace these entries through convertValueToObject.
        getPathMap().put(REPORTS, new File(path, "reports"));
        getPathMap().put(TEMPLATES, new File(path, "templates"));
        getPathMap().put(SCHEDULES, new File(path, "schedules"));
        getPathMap().put("stype2", new File(path, "src"));
        getPathMap().put("sotype2", new File(path, "classes"));
        getPathMap().put("stype1", new File(path, "tpr"));
        
        // Every new bean gets a creation date. For a loaded project the value read from the
        // descriptor replaces it.
        put(CREATED_DATE, dateFormat.format(new Date()));
        
        // If the project does not exist, create it
        if (createOnDisk)
        {
	        // An existing readable descriptor is loaded and left unchanged. Only a project without
	        // one is checked for nested projects and then saved.
	        File pf = getProjectXMLFile();
	        if (pf.canRead())
	        {
	        	// Load the existing project properties
	        	load();
	        }
	        else
	        {
	        	// If a subdirectory contains a project already, throw an IllegalArgumentException.
	        	if (path.exists())
	        	{
	        		File[] ff = path.listFiles(df);
	        		if (ff != null)
	        		{
	        			List<File> l = new ArrayList<File>();
	        			for (File f: ff)
	        			{
	        				// Searches each subdirectory for a descriptor and rejects the path at
	        				// the first one found, so a project is never created around another
	        				// project.
	        				l = Utils.findFile(f, PROJECT_FILE_NAME, l, false, false, null, null);
	        				if (l.size() > 0)
	        					throw new IllegalArgumentException("The project path already contains another " +
	        							"embedded project at\n" + l.get(0).getAbsolutePath());
	        			}
	        		}
	        	}
	        	else
	        		// Create the project directory if it does not exist
	        		create(path);
	        	
	        	// Writes the descriptor immediately. After this, isProject accepts the directory
	        	// and loaded is true.
	        	save();
	        }
        }
    }

	public String getName()
	{
		Object o = get(NAME);
		// Falls back to the directory name when no name is stored. Calling getProjectPath here
		// creates the directory if it is missing.
		return o == null ? getProjectPath().getName() : o.toString();
	}
	
	public void setName(String name)
	{
		put(NAME, name);
	}
	
	public String getDescription()
	{
		return (String) get(DESCRIPTION);
	}
	
	public void setDescription(String desc)
	{
		put(DESCRIPTION, desc);
	}
	
	protected final File getProjectXMLFile()
	{
		return new File(path, PROJECT_FILE_NAME);
	}
	
	
	@SuppressWarnings("unchecked")
	private Map<String, File> getPathMap()
	{
		synchronized (lock)
		{
			// PATHS holds a mutable map stored as a property. It is created lazily so that every
			// caller shares one instance.
			Map<String, File> m =  (Map<String, File>) get(PATHS);
			if (m == null)
			{
				m = new HashMap<String, File>();
				put(PATHS, m);
			}
			return m;
		}
	}

	/**
	 * Stores this project into the project XML.
	 *  
	 * @throws IOException If an I/O exceptoin occurs.
	 * @throws SAXException If an XML parsing exception occurs.
	 */
	public void save() throws IOException, SAXException
	{
		synchronized (lock)
		{
			// The format version, tool version and modification date are written on every save,
			// overwriting any values that were loaded.
			put(VERSION, Integer.toString(DESCRIPTOR_VERSION));
			put(TVERSION, ApplicationSupport.APPLICATION_VERSION);
			put(LAST_MODIFIED_DATE, dateFormat.format(new Date()));
			// Always writes UTF-8, independent of the platform default charset.
			save(new OutputStreamWriter(new FileOutputStream(getProjectXMLFile()), 
				 	   Charset.forName("UTF-8")));
			loaded = true;
		}
	}
	
	/**
	 * Reloads all properties from the project settings file.
	 * 
	 * @throws SAXException If an XML parsing exception occurs.
	 * @throws IOException If an I/O exception occurs.
	 */
	public void load() throws SAXException, IOException
	{
		synchronized (lock)
		{
			load(getProjectXMLFile());
			loaded = true;
		}
	}
	
	/**
	 * Returns the project directory.
	 * 
	 * @return The project directory.
	 */
	public File getProjectPath()
    {
    	// Has a side effect: the project directory is created when it does not exist. If that
    	// fails, an IllegalArgumentException is thrown.
    	return create(path);
    }
	
	/**
	 * Returns the directory storing the report output files.
	 * 
	 * @return The directory storing the report output files.
	 */
	public File getReportPath()
	{
		synchronized (lock)
		{
			File f = getPathMap().get(REPORTS);
			// Creates the subdirectory only when its parent exists. Otherwise the path is returned
			// as it is, without creating a directory tree for a vanished project.
			if (f.getParentFile() != null  && f.getParentFile().exists())
				return create(f);
			else
				return f;
		}
	}

	/**
	 * Returns the directory storing the script template files.
	 * 
	 * @return The directory storing the script template files.
	 */
	public File getTemplatePath()
	{
		synchronized (lock)
		{
			File f = getPathMap().get(TEMPLATES);
			if (f.getParentFile() != null && f.getParentFile().exists())
				return create(f);
			else
				return f;
		}
	}
	
	/**
	 * Returns the directory storing the schedules.
	 * 
	 * @return The directory storing the schedules.
	 */
	public File getSchedulePath()
	{
		synchronized (lock)
		{
			File f = getPathMap().get(SCHEDULES);
			if (f.getParentFile() != null && f.getParentFile().exists())
				return create(f);
			else
				return f;
		}
	}
	
	/**
	 * Returns the directory for scripts of the specified type, eg. the <code>src</code> directory
	 * or the <code>tpr</code> directory within the project.
	 * 
	 * @param scriptType The script type.
	 * @return  The directory for scripts of the specified type.
	 */
	public File getScriptPath(int scriptType)
	{
		File f = null;
		synchronized (lock)
		{
			// Keys are "stype" plus the type number. Entries may be File objects or Strings read
			// from XML, and relative values are resolved against the project root. With no entry,
			// the project root is used.
			Object o = getPathMap().get("stype" + scriptType);
			if (o instanceof File)
				f = (File) o;
			else if (o instanceof String)
				f = new File(o.toString());
			if (f != null && !f.isAbsolute())
				f = new File(getProjectPath(), f.toString());
			if (f == null)
				return getProjectPath();
			else if (f.getParentFile() != null && f.getParentFile().exists())
				return create(f);
			else
				return f;
		}
	}

	/**
	 * Returns the directory for compiled scripts of the specified type, eg. the <code>classes</code> directory,
	 * or null if the script type has no separate directory for compiled scripts.
	 * 
	 * @param scriptType The script type.
	 * @return The directory for compiled scripts.
	 */
	public File getScriptBinPath(int scriptType)
	{
		synchronized (lock)
		{
			File f = null;
			// With no "sotype" entry the type has no separate compiled-output directory, and null
			// is returned.
			Object o = getPathMap().get("sotype" + scriptType);
			if (o instanceof File)
				f = (File) o;
			else if (o instanceof String)
				f = new File(o.toString());
			if (f != null && !f.isAbsolute())
				f = new File(getProjectPath(), f.toString());
			return (f == null) ? null : create(f);
		}
	}
	
	/**
	 * Translates the file <code>f</code> containing a script/test of type <code>scriptType</code> from the 
	 * root directory containing source files of the same type into a file in the corresponding directory 
	 * containing the compiled script.
	 * 
	 * @param scriptType The script type.
	 * @param f The file to translate.
	 * @return The translated file or null if there is either no corresponding file or script type <code>scriptType</code> does
	 * not use separate source and binary directories (<code>getScriptBinPath(ScriptType)</code> yields null).
	 */
	public File getCorrespondingBinPath(int scriptType, File f)
	{
		synchronized (lock)
		{
			File bp = getScriptBinPath(scriptType);
			File sp = getScriptPath(scriptType);
			// Returns null for files outside the source root, so only sources under that root map
			// into the binary directory. For example, src/a/B.java maps to classes/a/B.java.
			if (bp == null || !Utils.isParent(f, sp))
				return null;
			try
			{
				String rel = Utils.getRelativePath(f, sp);
				if (rel == null)
					return null;
				else
					return new File(bp, rel);
			} catch (IOException e)
			{
				return null;
			}
		}
	}
	
	@Override
	String getRootTag()
	{
		return "tprproject";
	}
	
	@Override
    String convertValueToString(Object value, String key)
    {
        if (value instanceof File)
        {
        	try
        	{
        		// Try to transform the File into a relative path first.
        		String s = Utils.getRelativePath((File) value, path);
        		if (s != null)
        			return s;
        	} catch (IOException e){}
        	return ((File) value).getAbsolutePath();
        }
        else
        	return value.toString();
    }
	
	/**
	 * Converts the value to a File object for some of the keys.
	 */
	@Override
	Object convertValueToObject(String value, String key)
	{
		// Only these three keys are turned back into File objects. Script path entries stay
		// Strings, and getScriptPath resolves them itself.
		if (key.equals(TEMPLATES) || key.equals(REPORTS) || key.equals(SCHEDULES))
		{
			File f = new File(value);
			return f.isAbsolute() ? f : new File(path, value);
		}
		else
			return value;
	}
	
	/**
	 * Moves this project from getProjectPath() to <code>path</code>.
	 * 
	 * @param path The path to move this project to.
	 * @throws IOException If an I/O exception occurs.
	 */
	private void move(File path) throws IOException
	{
		// renameTo can fail silently, for example when moving across file systems; a false result
		// is turned into an exception.
		if (!this.path.renameTo(path))
		{
			throw new IOException("Failed to move path '" + this.path + "' to '" + path + "'.");
		}
		this.path = path;
	}

	/**
	 * Moves (renames) or copies the current project to <code>newPath</code>, depending on <code>copy</code>.
	 * 
	 * @param newPath The new name of the project.
	 * @param copy if true, the project is copied to the new location instead of being  moved.
	 * @param openProjectCopy If true and <code>copy</code> is true, the newly created 
	 * copy of the project is opened. Otherwise the original project remains open.
	 * @param parent The parent window.
	 * @return true if the project was moved or copied (or the target equals the current path), false otherwise.
	 * @throws IOException If an I/O exception occurs.
	 * @throws SAXException If an XML parsing exception occurs.
	 */
	public boolean moveOrCopy(File newPath, boolean copy, boolean openProjectCopy, Window parent)
		   throws IOException, SAXException
	{

		File path = this.path;
		// A different last name component alone counts as a move even when the canonical paths are
		// equal, for example a change of letter case on a case-insensitive file system.
		boolean rename = !newPath.getName().equals(path.getName());
		boolean move = rename || !newPath.getCanonicalPath().equals(path.getCanonicalPath());
		boolean delete = false;
		boolean exists = newPath.exists();
		
		if (!move)
			return true;
		else if (exists)
		{
			// The target path already exists
			Object[] opts = new Object[] {"Merge", "Delete", "Cancel"};
			Object option = JOptionPane.showOptionDialog(parent, 
						"The target path of " + newPath + "\n" +
						"already exists. Would you like to delete it first or merge\n" +
						"its content with the project?",
						"Target Path Exists", 
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						opts,
						opts[0]);
			// The dialog returns an Integer option index; the equals comparison against the button
			// label never matches it, so the index check is the one that takes effect.
			if (opts[0].equals(option) || (option instanceof Integer && ((Integer) option).intValue() == 0))
			{
				delete = false;
			}
			else if (opts[1].equals(option) || (option instanceof Integer && ((Integer) option).intValue() == 1))
			{
				delete = true;
				// An interactive delete of the existing target. If the user declines or the
				// deletion fails, the operation stops before anything is copied.
				DeleteAction da = new DeleteAction("Delete", new File[]{newPath}, false, null);
				da.actionPerformed(null);
				if (!da.wasDeleted())
					return false;
			}
			else
				// Cancel
				return false;
		}
		
		// The target directory is created before editors are closed and content is copied. A merge
		// reuses the existing directory.
		if (!newPath.exists())
			newPath.mkdirs();
		try
		{
			// Save and close project properties and files!
			if (!ProjectGUIFacade.saveProjectAndCloseEditors(openProjectCopy))
			{
				return false;
			}
		
			Map<File, File> changes = new HashMap<File, File>();
			// The changes map is filled with each old file mapped to its new file. Those pairs are
			// used later to rewrite the recent-script entries.
			boolean copied = Utils.copyDirectoryContent(path, newPath, parent, changes);
			if (copied)
			{
				// The movement succeeded and the files were closed.
				this.path = copy ? path : newPath; 
				if (!copy)
				{
					try
					{
						// In a move, the source is deleted only after a successful copy, without
						// prompting. A failed delete leaves both copies in place.
						DeleteAction da = new DeleteAction("", new File[]{path}, false, null);
						da.setInteractive(false);
						da.actionPerformed(null);
					}
					catch (Exception e)
					{
						// Ignore this error
					}
				}
				updateAfterMoveOrCopy(path, newPath, copy, openProjectCopy, changes);
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached only on failure or when the copy was not completed. It tells listeners to
		// refresh because the target may be partly written.
		ProjectBean.firePropertyChangeEvent(PROPERTY_PROJECT_STRUCTURE_CHANGED, path, newPath);
		return false;
	}
	
	
	/**
	 * Called internally if a movement/copying of the project between two paths was performed successfully.
	 * The method updates any path references stored at various places (user configuration, properties).
	 * 
	 * @param oldName The old path.
	 * @param newName The new path.
	 * @param copyMode true if <code>olName</code> was copied to <code>newName</code>.
	 * @param last Set to true if the copy of the project should be opened.
	 * @param changes The file changes (files moved from <code>oldName</code> to <code>newName</code>) which
	 * allow to change any references to files before the move to those valid after the move.
	 * @throws IOException If an I/O exception occurs.
	 * @throws SAXException  If an XML-related exception occurs.
	 */
	private void updateAfterMoveOrCopy(File oldName, File newName, boolean copyMode, boolean last,
			                           Map<File, File> changes) 
	    			throws IOException, SAXException
	{
		// Update the last project reference
		UserConfiguration.getInstance().setString("project.lastProject", 
										newName.getAbsolutePath());
		List<String> rl = UserConfiguration.getInstance().getListOfStrings("project.recent");
		
		String on = oldName.getAbsolutePath();
		boolean save = false;
		for (int i=0; rl != null && i<rl.size(); i++)
		{
			if (on.equals(rl.get(i)))
			{
				// A copy keeps the old entry and inserts the new path right after it; a move
				// replaces the old entry in place. Only the first match is updated.
				if (copyMode)
					rl.add(i+1, newName.getAbsolutePath());
				else
					rl.set(i, newName.getAbsolutePath());
				save = true;
				break;
			}
		}

		// Update the recent scripts
		List<String> rs = UserConfiguration.getInstance().getListOfStrings("io.recentScripts");
		boolean scriptChange = false;
		for (int i=0; rs != null && i<rs.size(); i++)
		{
			File f = new File(rs.get(i));
			// Lookup depends on File equality, so a recent-script entry matches only if its path
			// is written the same way as the key recorded during copying.
			if (changes.containsKey(f))
			{
				f = changes.get(f);
				rs.set(i, f.getAbsolutePath());
				save = true;
				scriptChange = true;
			}
		}
		if (scriptChange)
		{
			UserConfiguration.getInstance().setListOfObjects("io.recentScripts", rs);
			if (MainFrame.getInstance() != null)
				MainFrame.getInstance().rebuildScriptMenu("menu.Reopen", rs);
		}
		
		if (save)
		{
			// Only if changes were made, update these properties and reopen the last project
			UserConfiguration.getInstance().setListOfObjects("project.recent", rl);
			UserConfiguration.saveConfiguration();
			// The project is reopened after a move, or after a copy that should be opened. It only
			// happens when save is true, so a project missing from the recent list is not
			// reopened.
			if (!copyMode || last)
			{
				// Clearing currentProject directly, without setCurrentProject, means listeners do
				// not get a change event for the old project; the reopen action then sets the new
				// project.
				currentProject = null;
				reopen(true);
			}
		}
	}	
	
	public static boolean reopen(boolean reopenEditors) throws IOException, SAXException
	{
		String s = UserConfiguration.getInstance().getString(CFG_LAST_PROJECT);
		if (s != null && !s.isEmpty())
		{
			ProjectGUIFacade.getReopenAction(new File(s), reopenEditors).actionPerformed(null);
			return true;
		}
		else
			return false;
	}
	
    /**
     * Stores the file paths of editors open  at the time of registering
     * this project closure in the project properties.
     * This list is stored using relative paths, i.e. they will be updated to
     * the current project location when needed.
     *
     * @param files a list of files of open editors in the current JVM session or
     * null if no editors were open.
     * @return The list of converted <tt>File</tt> instances (converted relative to the current
     * file location to refer to the file location when calling <tt>setListOfEditors</tt>). Files which
     * are were not transformed because they are outside the scope of the project are not part
     * of the returned list.
     */
    public List<File> setListOfEditors(List<File> files)
    {
    	List<File> out;
    	synchronized (lock)
    	{
    		File path = getProjectPath();
    		StringBuilder s = new StringBuilder();
    		out = new ArrayList<File>();
    		if (files != null && files.size() > 0)
    		{
    			for (File f: files)
    			{
    				try
    				{
    					// Only files under the project root are stored, as relative paths joined
    					// by semicolons. A path that itself contains ';' would split wrongly when
    					// read back.
    					if (Utils.contains(path, f))
    					{
        					String rp = Utils.getRelativePath(f, path);
    						if (s.length() > 0)
    							s.append(";");
	    					s.append(rp);
	    					out.add(f);
	    				}
    				}
    				catch (IOException e)
    				{
    					// Skip files whose relative path can not be resolved
    				}
    			}
    		}
			// Always replaces the stored list; null or empty input stores an empty string.
			put(EDITORS, s.toString());
    	}
    	return out;
    }
    
    /**
     * Transforms the stored list of script editors to <tt>File</tt> instances and returns
     * them as a list.
     *
     * @return a list of files of open editors in the current JVM session or
     * an empty list if no editors were open.
     */
    public List<File> getListOfEditors()
    {
    	List<File> l;
    	synchronized (lock)
		{
    		File path = getProjectPath();
    		l = new ArrayList<File>();
	    	String s = (String) get(EDITORS);
	    	if (s != null && !s.isEmpty())
	    	{
	    		String eds[] = s.split(";");
	    		for (String ed: eds)
	    		{
	    			File f = new File(ed);
	    			if (!f.isAbsolute())
	    				f = new File(path, ed);
	    			// Unreadable or deleted files are dropped without an error.
	    			if (f.canRead())
	    				l.add(f);
	    		}
	    	}
		}
    	return l;
    }
    
	public static void addProjectChangeListener(ChangeListener l)
	{
        synchronized (lock)
		{
        	listeners.add(l);
		}
	}

	/**
	 * Method-level synchronization on the class is redundant with the inner lock; both locks are
	 * taken, always in this order.
	 */
	public static synchronized void removeProjectChangeListener(ChangeListener l)
	{
        synchronized (lock)
		{
        	listeners.remove(l);
		}
	}

	/**
	 * Sets the current project to <tt>project</tt>. If the given <tt>project</tt> reference
	 * is different from the current project, all registered <tt>ChangeListener</tt> instances are notified.
	 *
	 * @param project The project to set as current or null to disassociate the current project.
	 */
	public static void setCurrentProject(ProjectBean project)
	{
        boolean fireChange = false;
        synchronized (lock)
		{
			// Fires only when the reference actually changes, and a null to null change counts as
			// no change. Equality is whatever ProjectBean.equals defines.
			if (	(project != null && !project.equals(currentProject)) ||
					(currentProject != null && !currentProject.equals(project)))
			{
				currentProject = project;
				
				// Keep the most recently opened projects in the configuration
				if (project != null)
				{
					String pp = Utils.getFullPath(project.getProjectPath());
					UserConfiguration.getInstance().setString(CFG_LAST_PROJECT, 
							project == null ? "" : pp);
					
					List<String> rl = UserConfiguration.getInstance().getListOfStrings(CFG_RECENT_PROJECTS);
					if (rl == null)
						rl = new ArrayList<String>();
					// Iterates over an array copy so duplicates of the new path can be removed
					// from the list during the loop.
					for (Object f:rl.toArray())
						if (f.equals(pp))
							rl.remove(f);
					// The most recent project goes first, and the list is capped at ten entries.
					// For example, opening an 11th project drops the oldest entry.
					rl.add(0, pp);
					if (rl.size() > 10)
						rl = new ArrayList<String>(rl.subList(0, 10));
					UserConfiguration.getInstance().setListOfObjects(CFG_RECENT_PROJECTS, rl);
				}
				fireChange = true;
			}
				
			// Runs on every call, so passing null always clears the last-project setting, even
			// when nothing changed.
			if (currentProject == null)
				UserConfiguration.getInstance().setString(CFG_LAST_PROJECT, "");
		}
		// Saves the configuration outside the lock on every call, including calls that changed
		// nothing.
		UserConfiguration.saveConfiguration();
		
		if (fireChange)
		{
			// Copies the listener list so listeners can register or unregister while being
			// notified; one failing listener does not stop the rest.
			List<ChangeListener> l = new ArrayList<ChangeListener>(listeners);
			for (ChangeListener cl: l)
			{
				try
				{
					cl.stateChanged(new ChangeEvent(cl));
				} catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
	}

	public static List<String> getRecentProjectList()
	{
		return UserConfiguration.getInstance().getListOfStrings(CFG_RECENT_PROJECTS);
	}
	
	public static ProjectBean getCurrentProject()
	{
		synchronized (lock)
		{
			return currentProject;
		}
	}
	
	/**
	 * Returns the current template directory, the template directory of the
	 * current project or the user home, if no project is opened.
	 * 
	 * @return The current template directory, the template directory of the
	 * current project or the user home, if no project is opened.
	 */
	public static File getCurrentTemplatePath()
	{
		synchronized (lock)
		{
			if (currentProject != null)
				return currentProject.getTemplatePath();
			else
			{
			    String s = UserConfiguration.getInstance().getString("scripting.defaultTemplatePath");
			    if (s != null && !s.isEmpty())
			        return new File(s);
			}
		}
		return USER_HOME;
	}
	
	/**
	 * Returns the current report directory, the report directory of the
	 * current project or the user home, if no project is opened.
	 * 
	 * @return The current report directory, the report directory of the
	 * current project or the user home, if no project is opened.
	 */
	public static File getCurrentReportPath()
	{
		synchronized (lock)
		{
			if (currentProject != null)
				return currentProject.getReportPath();
			else
			{
			    String s = UserConfiguration.getInstance().getString("scripting.defaultOutputPath");
			    if (s != null && !s.isEmpty())
			        return new File(s);
			}
		}
		return USER_HOME;
	}

	/**
	 * Returns the current script directory, the script directory of the
	 * current project or the user home, if no project is opened.
	 * 
	 * @return The current script directory, the script directory of the
	 * current project or the user home, if no project is opened.
	 */
	public static File getCurrentScriptPath(int scriptType)
	{
		synchronized (lock)
		{
			return (currentProject == null) ? USER_HOME : currentProject.getScriptPath(scriptType);
		}
	}
	
	/**
	 * Returns a list of <code>File</code> instances pointing to project directories within
	 * <code>path</code>.
	 *  
	 * @param path The directory to seach for the project directories.
	 * @return A list of <code>File</code> instances pointing to project directories within <code>path</code>.
	 */
	public static List<File> getProjectsInDirectory(File path)
	{
		
		List<File> l = new ArrayList<File>();
		if (path.exists())
		{
			File[] ff = path.listFiles(df);
			if (ff != null)
			{
				for (File f: ff)
				{
					String[] ff2 = f.list(pdf);
					if (ff2 != null && ff2.length > 0)
						l.add(f);
				}
			}
		}
		return l;
	}
	
	/**
	 * Returns the project owning the script <tt>f</tt> or null, if the file is outside the scope of a project.
	 * @param f The file to return the respective project for.
	 * @param load Pass true, if the respective project should be loaded from  the disk. Note that this needs
	 * only be set to true if the owning project is not the current one (if passed <tt>f</tt>
	 * is a member of the current project, the current project bean instance is passed back). Every loading
	 * of a project involves several disk I/O operations thus performance penalty should be taken into consideration.
	 *
	 * @return The owning project or null if none was found or it could not be created.
	 */
	public static ProjectBean getFileOwner(File f, boolean load)
	{
		// Walks at most 25 ancestor levels. A file nested deeper than that below its project
		// directory is reported as having no owner.
		int max = 25;
		ProjectBean pb = null;
		while (f != null && max > 0)
		{
			if (isProject(f))
			{
				// The current project may have changed since
				pb = getCurrentProject();
				// Reuses the current bean when f is its directory, so no second instance for the
				// open project is created from disk.
				if (pb != null && pb.getProjectPath().equals(f))
					return pb;
				else
				{
					try
					{
						// With load false the bean is built from default paths only and does not
						// read the descriptor.
						pb = new ProjectBean(f, load);
						return pb;
					}
					catch (Exception e)
					{
						return null;
					}
				}
			}
			f = f.getParentFile();
			max--;
		}
		return pb;
	}
	
	/**
	 * Returns true if <tt>path</tt> is a project directory.
	 *
	 * @param path The directory to check.
	 * @return true if <tt>path</tt> is a project directory.
	 */
	public static boolean isProject(File path)
	{
		if (path.exists() && path.isDirectory())
		{
			String[] ff2 = path.list(pdf);
			if (ff2 != null && ff2.length > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the default project path. This is either the project path of the current project
	 * or the directory "MyAutomation" in the current working directory.
	 * 
	 * @return The default project path.
	 */
	public static File getDefaultProjectPath()
	{
		// Reads currentProject without the lock.
		if (currentProject != null)
			return currentProject.getProjectPath();
		else
			return new File(System.getProperty("user.dir"), "MyAutomation");
	}

	/**
	 * Returns the default script (source file) directory for scripts of the specified type.
	 * 
	 * @param scriptType The script type.
	 * 
	 * @return The default script (source file) directory for scripts of the specified type.
	 */
	public static String getDefaultScriptDir(int scriptType)
	{
		if (currentProject != null)
			return currentProject.getScriptPath(scriptType).getAbsolutePath();
		else
		{
			// Try the "project.lastPathForScriptsOfType" first
			String s = UserConfiguration.getInstance().getString("project.lastPathForScriptsOfType" + scriptType);
			if (s != null && !s.isEmpty())
				return s;
			switch (scriptType)
			{
				// Type 2 sources default to the src subdirectory, matching the "stype2" mapping
				// used for new projects.
				case JavaTestScriptInterpret.TYPE: 
					// Scripts of this type are stored below the src subdirectory
					return new File(getDefaultProjectPath(), "src").getAbsolutePath();
				default:
					return getDefaultProjectPath().getAbsolutePath();
			}
		}
	}
	
	/**
     * Creates the specified directory and returns the reference to
     * that directory as a File object.
     * 
     * @param f The directory to create.
     * 
     * @return f The File object pointing to the directory.
     * 
     * @exception IllegalArgumentException If the directory could not be
     * created.
     */
    private static File create(File f)
    {
    	synchronized (lock)
    	{
	        // An existing file that is not a directory is returned unchanged, not rejected.
	        if (	!f.exists() 
	        	 && 
	        		!f.mkdirs())
	            throw new IllegalArgumentException("Failed to create " + f.getAbsolutePath() + "!");
    	}
        return f;
    }

    /**
	 * File filter for selecting directories only.
	 * 
	 */
	private static class DirectoryFileFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isDirectory();
		}
	}

	/**
	 * File name filter for selecting project descriptor files only.
	 * 
	 */
	private static class ProjectDescriptorFileFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			return name.equals(PROJECT_FILE_NAME);
		}
	}
	
	/**
	 * Registers a property change listener which is notified of changes
	 * related to the current project.
	 * 
	 * @param l The listener to add.
	 */
	public static void addPropertyChangeListener(PropertyChangeListener l)
	{
		synchronized (propertyLock)
		{
			// Rejects a listener already held directly or through a WeakReference. The second
			// check only matches if the WeakReference type compares by referent, because a freshly
			// created reference is used for the lookup.
			if (	!propertyListeners.contains(l) &&
					!propertyListeners.contains(new WeakReference<PropertyChangeListener>(l))
				)
				propertyListeners.add(l);
		}
	}
	
	/**
	 * Adds a weak listener reference to <code>l</code>.
	 * 
	 * @param l The listener to add.
	 */
	public static void addPropertyChangeListener(WeakReference<PropertyChangeListener> l)
	{
		synchronized (propertyLock)
		{
			if (!propertyListeners.contains(l))
				propertyListeners.add(l);
		}
	}
	
	public static Object removePropertyChangeListener(PropertyChangeListener listener)
	{
		synchronized (propertyListeners)
		{
			// Locks the list itself rather than propertyLock, so this does not exclude concurrent
			// add or fire calls, which hold propertyLock.
			if (!propertyListeners.contains(listener))
			{
				// Probably a weak reference was used
				Object l = null;
				for (Object o: propertyListeners)
				{
					if (	o instanceof WeakReference &&
							listener.equals(((WeakReference) o).get()))
					{
						l = o;
						break;
					}
				}
				if (l != null)
				{
					propertyListeners.remove(l);
					return l;
				}
				else
					return null;
			}
			else
			{
				propertyListeners.remove(listener);
				return null;
			}
		}
	}
	
	/**
	 * Fires a property change event to the registered listeners where the source is
	 * the current project. Nothing is fired if there is no current project.
	 * 
	 * @param propertyName Name of the changed value.
	 * @param oldValue The old value.
	 * @param newValue The new value.
	 */
	public static void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue)
	{
		// Reads currentProject without taking the lock, so the event source is whatever project is
		// visible to this thread at that moment.
		if (currentProject != null)
		{
			PropertyChangeEvent evt = new PropertyChangeEvent(currentProject, propertyName, oldValue, newValue);
			// Equal non-null old and new values produce no event, but an event where both values
			// are null is still fired.
			if (	oldValue != null && newValue != null &&
					oldValue.equals(newValue))
				return;

			Object[] list = null;
			synchronized (propertyLock)
			{
				// Copies the listeners under the lock and notifies outside it, so a listener may
				// add or remove listeners during the callback without a concurrent modification
				// error.
				list = propertyListeners.toArray();
			}
			if (list != null && list.length > 0)
			{
				for (int i=0; i<list.length; i++)
				{
					Object o = list[i];
					PropertyChangeListener target = null;
					if (o instanceof PropertyChangeListener)
						target = (PropertyChangeListener) o;
					else if (o instanceof WeakReference)
						target = (PropertyChangeListener) ((WeakReference) o).get();
					if (target != null)
					{
						try
						{
							target.propertyChange(evt);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
			}
		}
	}

	public boolean isLoaded()
	{
		return loaded;
	}
	
}
