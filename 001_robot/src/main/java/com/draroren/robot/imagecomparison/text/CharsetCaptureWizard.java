/*
 * Walks the user through a three-step modal wizard that turns a selected screen area plus typed
 * text into per-character PNG images. Step 0 chooses and validates a collection directory, step 1
 * selects a text region on a captured screen image and takes the matching text, and step 2
 * segments that region into character rectangles for confirmation. doOk groups the confirmed
 * rectangles by character, drops images already present in each character's folder and writes the
 * rest. The screen image is shared between createScreenImage, stateChanged and dispose; dispose
 * also restores the remote client's freeze state and clears the static collection path override.
 */
package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.LocalDesktop;
import com.draroren.robot.gui.components.MultiPanelWizard;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CharsetCaptureWizard extends MultiPanelWizard implements FileFilter, WindowListener, ChangeListener {

	// GUI panels and GUI relates values
	TextAreaSelectionPanel pnl1;
	CharImagePanel pnl2;
	CharCollectionPanel pnl3;

	private List<CharRectangle> chars;
	private BufferedImage textImage;
	/**
	 * Full screen snapshot handed to the text selection panel; set by createScreenImage or
	 * stateChanged and cleared in dispose.
	 */
	BufferedImage screen;
	
	/**
	 * Whether the remote client was already frozen before createScreenImage froze it, so dispose
	 * only unfreezes what this wizard froze.
	 */
	private boolean wasFrozen = false;

	// Supported image extensions
	private static final List<String> imageExtensions = Utils.getSupportedImageExtensions();

	// Collection path overriding the one stored in the user configuration
	static String overrideCollectionPath = null;    

	public CharsetCaptureWizard () {
		super(MainFrame.getInstance(), "Character Image Capture", Dialog.ModalityType.APPLICATION_MODAL, null);
		String helpURL = "http://localdoc/gui/charcapture.html";
		boolean local = helpURL.startsWith("http://localdoc");
		addHelpButton("Help", helpURL, local);
		addWindowListener(this);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	protected int getPanelCount() {
		return 3;
	}
	
	/**
	 * Resolves the default collection directory in this order: a non-empty override, the last
	 * collection stored in the user configuration, then a "chars1" folder under the current
	 * project's template path. The project lookup goes through reflection, and any failure, or a
	 * missing project or template path, leaves the working directory (user.dir).
	 */
	private String getCollectionPath () {
		if (overrideCollectionPath == null || overrideCollectionPath.isEmpty()) {
			String path = UserConfiguration.getInstance().getString("chartool.lastCollection");
			if (path == null) {
				path = System.getProperty("user.dir");
				try {
					Class clazz = Class.forName("com.draroren.robot.scripting.project.ProjectBean");
					Method m = clazz.getMethod("getCurrentProject");
					Object o = m.invoke(null);
					if (o != null) {
						m = clazz.getMethod("getTemplatePath");
						File f = (File)m.invoke(o);
						if (f != null) {
							f = new File (f, "chars1");
							path = Utils.getFullPath(f);
						}
					}
				} catch (Throwable e) {
				}
			}
			return path;	
		}
		else {
			return overrideCollectionPath;
		}
	}

	public void setCollection (String collection) {
		setOverrideCollectionPath(collection);
	}
	
	public static void setOverrideCollectionPath(String path) {
		overrideCollectionPath = path;
	}

	/**
	 * Step 0 creates the collection panel only once and seeds the "dir" preference with
	 * getCollectionPath if it is unset. Step 2 must follow step 1, because it reads pnl1's
	 * selected image and text.
	 */
	protected Component createPanel(int index) {
		switch (index) {
		case 0:
			if(pnl3 == null) {
				pnl3 = new CharCollectionPanel(this);
				if(cfg.getString("dir") == null) {
					String path = getCollectionPath();
					cfg.setString("dir", path);
				}
				pnl3.loadPreferences(cfg);
			}
			else pnl3.changedUpdate(null);
			return pnl3;
		case 1:
			if (pnl1 == null) {
			  pnl1 = new TextAreaSelectionPanel(screen);    
			}
			pnl1.loadPreferences(cfg);
			return pnl1;
		case 2:
			// The character list is rebuilt each time step 2 is entered, so a changed text
			// selection is always re-analysed.
			textImage = pnl1.image;
			chars = analyzeImage();
			pnl2 = new CharImagePanel(chars, textImage, pnl1.getText());
			pnl2.loadPreferences(cfg);
			return pnl2;
		default:
			return new DefaultPreferencePanel();
		}
	}

	protected String getPanelTitle(int index) {
		switch (index) {
		case 0:
			return "Select Image Collection";
		case 1:
			return "Select Text";
		case 2:
			return "Confirm Character Images";
		default:
			return "Unknown";
		}
	}

	/**
	 * Validates the current step before the wizard moves on. Step 0 offers to create a missing
	 * directory and rejects paths that are empty, point to a file or cannot be written. Step 1
	 * needs both a selected image and non-blank text. Step 2 needs at least one character image in
	 * the list.
	 */
	protected boolean checkValues(int index) {
		boolean go = false;
		switch (index) {
		case 0:
			String path = cfg.getString("dir");
			if (path != null && !path.trim().isEmpty()) {
				File f = new File (path);
				if (!f.exists()) {
					int option = JOptionPane.showConfirmDialog(this, "The collection directory does not exist.\n\nCreate?", "Confirm Directory Creation", 
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (option != JOptionPane.YES_OPTION) return false;
					go = f.mkdirs();
					if (go == false) {
						JOptionPane.showMessageDialog(this, "Failed to create directory " + f.getAbsolutePath() + "\n\n" +		
								"Check if you have sufficient permissions or select another directory.",
								"Failure", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				else if (f.isFile()) {
					JOptionPane.showMessageDialog(this, "The path of " + f.getAbsolutePath() + "\n" +		
							"already exists and it is a file.\n\n" +
							"Please select a valid directory.",
							"Failure", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				else if (!f.canWrite()) {
					JOptionPane.showMessageDialog(this, "Can't write to directory " + f.getAbsolutePath() + "\n\n" +		
							"Please select another one or make sure to get the permissions.",
							"Failure", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			else {
				JOptionPane.showMessageDialog(this, "The collection directory is empty.",
					"No Target Directory", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Reached both when the directory already exists and is writable and when it was just
			// created.
			go = true;
			break;
		case 1:
			if (pnl1 == null || pnl1.image == null)  {
				JOptionPane.showMessageDialog(this, "No text area has been selected on the screen.",
						"Data Needed", JOptionPane.ERROR_MESSAGE);
			}
			else if (pnl1.getText() == null || pnl1.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(this, "No text has been entered into the text editor.",
						"Data Needed", JOptionPane.ERROR_MESSAGE);
			}
			else go = true;
			break;
		case 2:
			if (pnl2.model.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The list of character images is empty. Either add some character images to proceed or cancel the wizard.",
						"No Images", JOptionPane.ERROR_MESSAGE);
			}
			else go = true;
			break;
		}
		return go;
	}

	@SuppressWarnings("unchecked")
	protected boolean doOk () {
		try {
			File dir = new File (cfg.getString("dir"));
			UserConfiguration.getInstance().setString("chartool.lastCollection", dir.getAbsolutePath());
			dir.mkdirs();

			// Rectangles that are not valid (shown as N/A) are skipped. If every rectangle is
			// invalid, saving stops; if only some are, the user chooses between continuing and
			// going back.
			int len = pnl2.model.getSize();
			List<CharRectangle> l = new ArrayList(len + 2);
			for (int i=0; i<len; i++) {
				CharRectangle crec = pnl2.model.elementAt(i);
				if (crec.isValidRectangle()) l.add(crec);
			}
			if (l.isEmpty()) {
				JOptionPane.showMessageDialog(this, 
						"There is nothing to save because all characters are N/A.\n" + 
				"Please create at least one character image through the Edit button.",
				"Nothing to save",
				JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			if (l.size() < len) {
				Object[] opts = new Object[] {"Continue", "Go Back"};
				int option = JOptionPane.showOptionDialog(this, 
						"There are " + (len - l.size()) + " unrecognized (N/A) characters in the list.\n" + 
								"These will be skipped unless you create their images through the Edit button.\n" +
				"Would you like to ignore them and continue or go back?",
				"Success",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				opts,
				opts[0]);
				// Index 1 is the "Go Back" option.
				if (option == 1) return false;
			}
			// Groups the rectangles by character. Each character gets a folder such as u0041 for
			// 'A'. Any new image that matches an image file already in that folder is removed from
			// the list before saving, so repeated captures add no duplicates.
			LinkedHashMap<Character, List<CharRectangle>> map = CharacterRecognition.createCharMap(l, true);
			for (Character c : map.keySet()) {
				List<CharRectangle> curList = map.get(c);					
				File udir = new File (dir, createFolderName(c.charValue()));
				if (!udir.exists()) udir.mkdir();
				else {
					File[] files = udir.listFiles(this);
					if (files != null) {
						for (File f : files) {
							try {
								BufferedImage bi = ImageIO.read(f);
								List<CharRectangle> lcopy = new ArrayList(curList);
								for (CharRectangle cr : lcopy) {
									if (CharacterRecognition.isSame(bi, cr.getImage())) {
										curList.remove(cr);
									}
								}
							}
							catch (IOException exx) {
							}
						}
					}
				}
				save(curList, udir);
			}
		}
		catch (Throwable t) {
			Utils.showErrorDialog(this, "I/O Error", "Failed to save character images to the specified directory.\nReason:\n\n" + t.getMessage(), t, true);
			return false;
		}

		Object[] opts = new Object[] {"Restart the wizard", "Finish"};
		int option = JOptionPane.showOptionDialog(this, 
				"The character images were saved successfully.\nWould you like to restart the wizard or finish?",
				"Success",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				opts,
				opts[0]);
		// OK_OPTION (0) matches the first option, "Restart the wizard"; returning false keeps the
		// dialog open.
		if (option == JOptionPane.OK_OPTION) {
			// Restart the wizard
			restartWindow();
			return false;
		}
		else return true;
	}

	/**
	 * Writes each image to the first free charN.png name, counting from 1. The existence check
	 * also sees the file just written, so if char1.png and char2.png already exist, two images
	 * become char3.png and char4.png.
	 */
	private void save(List<CharRectangle> l, File dir) throws IOException {
		int cnt = 1;
		for (CharRectangle c : l) {
			File f;
			while ((f = new File (dir, "char" + cnt + ".png")).exists()) cnt++;
			ImageIO.write(c.getImage(), "png", f);
		}
	}

	/**
	 * Calls the wizard's public restart method through reflection. If that fails, it steps back
	 * with goBack until index reaches the first step.
	 */
	private void restartWindow() {
		try {
			Class cl = MultiPanelWizard.class;
			Method m = cl.getMethod("restart");
			m.invoke(this);
		}
		catch (Throwable t) {
			t.printStackTrace();
			while (index != 0) goBack();
		}
	}

	/**
	 * Zero-pads the character's hex code to four digits and prefixes "u", for example ' ' (0x20)
	 * becomes "u0020". A char never needs more than four hex digits.
	 */
	private String createFolderName (char c) {
		String hex = Integer.toHexString(c);
		if (hex.length() == 1) {
			hex = "000" + hex;
		}
		else if (hex.length() == 2)
			hex = "00" + hex;
		else if (hex.length() == 3)
			hex = "0" + hex;			
		return "u" + hex;
	}

	/**
	 * Moving past any step requires a connected desktop client, because the text area is selected
	 * on its screen.
	 */
	protected boolean canGoFurther(int index) {
		RemoteDesktopClient client = MainFrame.getInstance().getClient();
		return (client != null && client.isConnected());
	}

	/**
	 * Each time the wizard is shown it restarts from the first step and gets a fixed 640x470 size,
	 * centred on the screen.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			restartWindow();
			pack();
			Dimension d = getPreferredSize();
			d.width = 640;
			d.height = 470;
			setSize(d);
			setPreferredSize(d);
			Utils.centerOnScreen(this);
		}
		super.setVisible(visible);
	}

	/**
	 * For a local display the image comes from LocalDesktop.capture. For a remote client that can
	 * freeze, or already is frozen, the screen is frozen and its current image is used directly.
	 * Otherwise the image is copied into a new ARGB buffer so later changes on the remote screen
	 * do not affect it.
	 */
	void createScreenImage () {
		MainFrame mf = MainFrame.getInstance();
		screen = null;
		if (mf != null && mf.getClient() != null) {
			RemoteDesktopClient cl = mf.getClient();
			if (cl.isConnected()) {
				if (cl.isLocalDisplay()) {
					LocalDesktop desktop = LocalDesktop.getLocalDesktop(isVisible() ? this : mf, cl);
					screen = desktop.capture(cl, true, this);
				}
				else {
					if (cl instanceof ImageFreezeCapable) {
						ImageFreezeCapable fc = (ImageFreezeCapable)cl;
						wasFrozen = fc.isFreeze();
						if (wasFrozen || fc.canFreeze()) {
							if (!fc.isFreeze()) fc.setFreeze(true);
							screen = (BufferedImage)cl.getImage();
						}
					}
					if (screen == null) {
						Image img = cl.getImage();
						screen = new BufferedImage(img.getWidth(this), img.getHeight(this), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = screen.createGraphics();
						g.drawImage(img, 0, 0, this);
						g.dispose();
					}
				}
			}
		}
	}

	/**
	 * Takes the edited screen image from a ScreenImageEditor event and then releases that editor's
	 * resources.
	 */
	public void stateChanged(ChangeEvent e) {
		Object src = e.getSource();
		if (src instanceof ScreenImageEditor) {
			ScreenImageEditor ed = (ScreenImageEditor)src;
			screen = ed.getScreenImage();
			ed.cleanUp();
		}
	}
	
	public void dispose () {
		overrideCollectionPath = null;
		textImage = null;
		// Unfreezing happens only if a screen image was taken and the client was not frozen before
		// the wizard froze it.
		if (screen != null) {
			screen = null;
			MainFrame mf = MainFrame.getInstance();
			if (mf != null && mf.getClient() != null) {
				RemoteDesktopClient cl = mf.getClient();
				if (cl.isConnected() && cl instanceof ImageFreezeCapable) {
					ImageFreezeCapable fc = (ImageFreezeCapable)cl;
					if (!wasFrozen) fc.setFreeze(false);
				}
			}
		}
		wasFrozen = false;
		if (pnl1 != null) {
			pnl1.dispose();
			pnl1 = null;
		}
		super.dispose();
		System.gc();
	}

	/**
	 * Runs character segmentation with colour tolerances from 0 to 49, using the top-left pixel as
	 * the background colour. It keeps the first result with the highest share of valid rectangles
	 * and stops early once all rectangles are valid. It returns null when no image is selected or
	 * when the first attempt throws.
	 */
	private List<CharRectangle> analyzeImage () {
		List<CharRectangle> l = null;
		try {
			if (pnl1 != null && pnl1.image != null) {
				BufferedImage img = pnl1.image;
				int bg = img.getRGB(0, 0);
				int tolerance = 0;
				float best = 0f;
				while (tolerance < 50) {			
					List<CharRectangle> temp = CharacterRecognition.getChars2(pnl1.getText(), bg, img, tolerance++);
					float fl = getSuccessFactor(temp);
					if (l == null || fl > best) {
						l = temp;
						best = fl;	
					}
					// If all chars were analyzed properly, return the result
					if (best == 1f) {
						return l;
					}
				}
				return l;
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
		return l;		
	}

	/**
	 * Share of rectangles that are valid, from 0 to 1; for example 3 valid out of 4 gives 0.75.
	 */
	float getSuccessFactor (List<CharRectangle> l) {
		float ok = 0;
		for (CharRectangle r : l) {
			if (r.isValidRectangle()) {
				ok++;
			}
		}
		return ok / (float)l.size();
	}

	/**
	 * Used with listFiles during duplicate checks: accepts regular files whose extension is among
	 * the supported image extensions.
	 */
	public boolean accept(File pathname) {
		if (pathname.isFile()) {
			String ext = Utils.getExtension(pathname);
			return ext != null && imageExtensions.contains(ext);
		}
		return false;
	}

	// Window events
	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
