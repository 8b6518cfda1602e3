/*
 * Downloads a tool archive from configured URLs on a background thread and unpacks it with
 * UnzipTask on a second thread. It then optionally writes license-server settings into the tool's
 * config. On macOS it opens the contained DMG; elsewhere it points bundled scripts at the running
 * Java and marks shell scripts executable. perform drives these stages, polling each worker thread
 * to update the progress value and stage text, and returns early once setStop was called. Worker
 * failures land in the shared error field, and the finally block deletes the archive, sets
 * progress to 1 and notifies the listener given to setResultListener.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.rap.components.Stoppable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This task downloads and installs the latest tool version.
 * 
 */
class RobotInstallTask extends AbstractRequest
			implements ActionListener, Measurable, Stoppable, DescriptionProvider {

	/**
	 * Property key of the default download URL; canInstall checks it and the non-Mac path tries it
	 * last.
	 */
	private final static String DOWNLOAD_URL_PROPERTY = "appDownload";
	
	/**
	 * Property key of a beta URL that is tried before the default when the online version's first
	 * number is below 7, never on the Mac path.
	 */
	private final static String DOWNLOAD_URL_BETA_PROPERTY = "appDownloadBeta";
	
	/**
	 * Mac property keys; perform picks between them by os.arch, using the M1 key for aarch64.
	 */
	private final static String DOWNLOAD_URL_PROPERTY_MAC_INTEL = "appDownloadMacIntel";
	
	private final static String DOWNLOAD_URL_PROPERTY_MAC_M1 = "appDownloadMacM1";
	
	/**
	 * Install directory; perform replaces it with a temp dir on the Mac path, fills it from the
	 * install path if null, and may end as an /Applications path.
	 */
	private File targetDir;
	
	private float progress = 0.0f;
	
	/**
	 * Written by the download and unzip worker threads as well as by perform; getError reports it.
	 */
	private Exception error;
	
	/**
	 * Set by setStop and polled by both wait loops in perform.
	 */
	private boolean stop;
	
	private ActionListener resultListener;
	
	/**
	 * Action command of the event sent from perform's finally block.
	 */
	private String resultCommand;
	
	private String licenseServerURL;
	
	private String desc;
	
	/**
	 * When true, macOS takes the same unzip-and-scripts path as other systems.
	 */
	private boolean skipMacApp;
	
	/**
	 * Creates a new installation task.
	 * @param targetDir directory where to install the tool.
	 * @param licenseServerURL URL of the license server or null
	 */
	RobotInstallTask(File targetDir, String licenseServerURL) {
		// Stage text shown before perform starts; perform later switches it through stages 1 to 3.
		desc = Tools.getInstance().getString("install.stage0", Tools.getInstance().getProperty("appName"));
		this.targetDir = targetDir;
		this.licenseServerURL = licenseServerURL;
	}
	
	/**
	 * Returns whether the tool can be silently installed, i.e. whether appDownload property is set.
	 * @return whether the tool can be installed.
	 */
	public static boolean canInstall() {
		String downUrl = Tools.getInstance().getProperty(DOWNLOAD_URL_PROPERTY);
		// A property of only whitespace counts as unset.
		return downUrl != null && !downUrl.trim().isEmpty();
	}
	
	/**
	 * Installs the latest tool in the given path and optionally configures the given license server.
	 * @param path target to install to
	 * @param licenseServerURL URL of the license server or null
	 */
	public void install(File path, String licenseServerURL) {
		// Runs a fresh task synchronously on the caller's thread, so this instance's listener,
		// stop flag and progress are not involved.
		RobotInstallTask t = new RobotInstallTask(path, licenseServerURL);
		try {
			t.perform();
		} catch(RuntimeException ex) {
			throw ex;
		} catch(Exception e) {
			// Checked exceptions are wrapped in IllegalStateException; runtime exceptions pass
			// through unchanged.
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	protected void perform() throws Exception {
		// Enables debug on the inherited request; the value is also handed to the unzip task.
		this.debug = true;
		final String defaultURL;
		boolean macApp = Tools.isMac() && !skipMacApp;
		if (macApp) {
			// A timestamped temp directory keeps each Mac download apart; since targetDir is now
			// set, the default below is skipped.
			targetDir = new File(System.getProperty("java.io.tmpdir"), "tprappu"+Long.toString(System.currentTimeMillis()));
		
			// defaultURL holds a property key, not a URL; it is resolved on the next lines.
			if ("aarch64".equals(System.getProperty("os.arch"))) {
				defaultURL = DOWNLOAD_URL_PROPERTY_MAC_M1;
			} else {
				defaultURL = DOWNLOAD_URL_PROPERTY_MAC_INTEL;
			}
			
		} else {
			defaultURL = DOWNLOAD_URL_PROPERTY;
		}
		final List<String> downUrls = new ArrayList<>();
		downUrls.add(Tools.getInstance().getProperty(defaultURL));
		
		String onlineRobot = LatestRobotVersionRunnable.getVersion();
		if(!macApp && onlineRobot != null) {
			int[] v = Tools.parseVersion(onlineRobot);
			// Example: if parseVersion yields {6, ...}, the beta URL is inserted at index 0 and
			// tried first.
			if(v[0] < 7) {
				String s = Tools.getInstance().getProperty(DOWNLOAD_URL_BETA_PROPERTY);
				if(s != null) {
					downUrls.add(0, s);
				}
			}
		}
		
		if (targetDir == null) {
			targetDir = new File(Tools.getInstallPath(), Tools.getInstance().getProperty("appNameShort"));
		}
		// Local final copy for the anonymous Runnable, since the field is reassigned later on the
		// Mac path.
		final File targetDir = this.targetDir;
		targetDir.mkdirs();
		
		// One-element arrays let the anonymous Runnables pass the file and the stop signal back
		// and forth.
		final File[] f = new File[1];
		final boolean[] stopFlag = new boolean[1];
		try {
			desc = Tools.getInstance().getString("install.stage1", Tools.getInstance().getProperty("appName"));
			Runnable r = new Runnable() {
				@Override
				public void run() {
					int[] httpCode = new int[1];
					String name;
					for(String url : downUrls) {
						// The file name is the text after the last slash, e.g. ".../robot.zip"
						// gives "robot.zip".
						name = url.substring(url.lastIndexOf('/')+1);
						f[0] = new File(targetDir, name);
						try {
							download(url, f[0], "GET", httpCode, false, null, stopFlag);
							// The first success ends the loop and clears an error left by an
							// earlier URL; if all fail, error keeps the last exception and f[0]
							// the last attempted file.
							error = null;
							break;
						} catch(Exception ex) {
							error = ex;
						}
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
			// Polls every millisecond; download progress is scaled into 0 to 0.8, e.g. 0.5 becomes
			// 0.4.
			while(t.isAlive() && !isStopped()) {
				t.join(1);
				this.progress = Math.min(0.8f * super.getProgress(), 0.8f);
			}
			if(isStopped()) {
				// Signals the download loop to cancel, waits briefly, and returns; the finally
				// block still cleans up and notifies.
				stopFlag[0] = true;
				t.join(100);
				return;
			}
			
			File file = f[0];
			// Failure is detected by the missing file rather than by the error field.
			if(!file.exists()) {
				throw new IllegalStateException("Failed to download Robot to " + file);
			}
			
			desc = Tools.getInstance().getString("install.stage2", Tools.getInstance().getProperty("appName"));
			UnzipTask ut;
			
			// The archive is extracted into the same directory it was downloaded to.
			ut = new UnzipTask(file);
			ut.setTargetDir(targetDir);
			ut.setDebug(debug);
			
			r = new Runnable() {
				@Override
				public void run() {
					try {
						ut.perform();
					} catch(Exception ex) {
						error = ex;
					}
				}
				
			};
			t = new Thread(r);
			t.start();
			// Marks the new stage until the first poll below overwrites the value.
			progress += 0.1f;
			while(t.isAlive() && !isStopped()) {
				t.join(1);
				// Example: unzip progress 0.5 gives 0.81 + 0.1 = 0.91; the cap keeps the value at
				// most 1.
				this.progress = Math.min(0.81f + 0.2f * ut.getProgress(), 1.0f);
			}
			
			if(isStopped()) {
				ut.setStop(true);
				t.join(100);
				return;
			}
			
			if(error != null) {
				throw new IllegalStateException("Failed to unzip " + file.getName() + " for " + error);
			}
			
			desc = Tools.getInstance().getString("install.stage3", Tools.getInstance().getProperty("appName"));

			if(licenseServerURL != null && licenseServerURL.toLowerCase().startsWith("https://")) {
				// Point the tool to the license server unless it already has a valid license
				Properties p = Tools.getInstance().readRobotCfg();
				// An existing valid license is left alone; a missing config yields a new
				// Properties.
				if(!Tools.getInstance().isRobotLicenseValid(p)) {
					if(p == null) p = new Properties();
					p.setProperty("lc.enableServer", "true");
					p.setProperty("ls.address", licenseServerURL);
					FileOutputStream out = null;
					try {
						// Rewrites the whole config file; write failures are only printed, so
						// installation continues.
						out = new FileOutputStream(new File(Tools.getInstance().getRobotConfigFile()));
						p.store(out, null);
					} catch(IOException ex) {
						ex.printStackTrace();
					} finally {
						if (out != null) try{out.close();} catch (IOException ioe) {ioe.printStackTrace();}
					}
				}
			}
			
			if (macApp) {
				desc = Tools.getInstance().getString("install.stage2", Tools.getInstance().getProperty("appName"));
				File[] fs = targetDir.listFiles();
				File dmg = null;
				// Takes the first regular .dmg file found in the extracted release.
				for (File entry : fs) {
					if (entry.isFile() && entry.getName().endsWith(".dmg")) {
						dmg = entry;
						break;
					}
				}
				if (dmg == null) {
					error = new IOException("Failed to find DMG file in the Mac OS release!");
					throw error;
				}
				// Opens the DMG and does not wait for the user to finish installing from it.
				Runtime.getRuntime().exec(new String[]{"/usr/bin/open", dmg.getAbsolutePath()});
				if (resultListener != null) {
					// Sent in addition to the resultCommand event that the finally block sends
					// afterwards.
					resultListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "macAppMessage"));
				}
				
				String appName = Tools.getInstance().getProperty("appMacName");
				if (appName != null && !appName.trim().isEmpty()) {
					// Lets getTargetDir report the expected app location instead of the temp
					// directory.
					this.targetDir = new File("/Applications", appName);
				}
				// Skips script patching; the finally block deletes only the archive, not the
				// extracted temp files.
				return;
				
			} else {

				File installDir = new File(Tools.getInstallPath());
				File javaDir = new File(System.getProperty("java.home"));
				// True when the running Java lives below the install path, i.e. a bundled runtime.
				if (isParent(javaDir, installDir)) {
					// Runs plain "java" from the search path; null means none was found or its
					// version was unreadable.
					int[] javaVersion = getJavaVersion(null);
					if (javaVersion == null) {
						// The running Java lies inside the install directory and no java is on the path
						// - make the batches/shells call the bundled Java explicitly
						if (System.getProperty("os.name").contains("Windows")) {
							File[] bat = targetDir.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return name.toLowerCase().endsWith(".bat");
								}
							});
							for (File f2 : bat != null ? bat : new File[0]) {
								// Example: "java -jar x.jar" becomes "<java.home>\bin\java -jar
								// x.jar".
								write(f2, updateBatchFile(f2, javaDir.getAbsolutePath()+File.separator+"bin"));
							}
						} else {
							File[] sh = targetDir.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									return name.toLowerCase().endsWith(".sh");
								}
							});
							for (File f2 : sh != null ? sh : new File[0]) {
								write(f2, updateShellFile(f2, javaDir.getAbsolutePath()+File.separator+"bin"));
							}
						}
					}
				}
				// Checked with Tools.isWindows, unlike the os.name test above; every .sh gets u+x,
				// waiting at most 5 seconds per script.
				if (!Tools.isWindows()) {
					// Set the execute permission to the scripts
					File[] scripts = targetDir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".sh");
						}
					});
					for (File script : scripts != null ? scripts : new File[0]) {
						List<String> cmd = new ArrayList<>();
						cmd.add("chmod");
						cmd.add("u+x");
						cmd.add(script.getAbsolutePath());
						StringBuilder b = new StringBuilder();
						if (RAP3Client.isDebug()) {
							Tools.log("Added the executable permission to "+script.getAbsolutePath());
						}
						OSProcessThread p = new OSProcessThread(cmd, b, b, script.getParentFile());
						p.start();
						p.join(5000);
					}
				}
			}
			
		} finally {
			progress = 1.0f;
			if(f[0] != null && f[0].exists())
				f[0].delete();
			if(resultListener != null) {
				resultListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, resultCommand));
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs the whole install on the event's thread; exceptions are kept in error instead of
		// being thrown.
		try {
			perform();
		} catch(Exception ex) {
			error = ex;
		}
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public void setStop() {
		stop = true;
	}

	@Override
	public boolean isStopped() {
		return stop;
	}
	
	/**
	 * The listener receives cmd when perform ends, plus "macAppMessage" earlier on the Mac path.
	 */
	public void setResultListener(ActionListener l, String cmd) {
		this.resultListener = l;
		this.resultCommand  = cmd;
	}
	
	public File getTargetDir() {
		return targetDir;
	}
	
	/**
	 * Returns text describing the current installation stage (download/unzipping)
	 * @return text describing the current installation stage (download/unzipping)
	 */
	@Override
	public String getProgressDescription() {
		return desc;
	}
	
	/**
	 * Reads the file as UTF-8 and ends every output line with "\n". Blank, echo and rem lines are
	 * kept; otherwise "java ", "javaw ", "java.exe " and "javaw.exe " are tried in order and only
	 * the first hit counts. It is prefixed with javaHome and a separator when at line start or
	 * after whitespace, e.g. "  javaw -cp a M" gives "  C:\jre\bin\javaw -cp a M".
	 */
	private static String updateBatchFile(File f, String javaHome) throws IOException {
		String s = read(new FileInputStream(f), Charset.forName("UTF-8")).toString();
		BufferedReader b = new BufferedReader(new StringReader(s));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = b.readLine()) != null) {
			String temp = line.trim().toLowerCase();
			if (temp.isEmpty() || temp.startsWith("echo ") || temp.startsWith("rem")) {
				// Leave empty, echo and comment lines untouched
				sb.append(line);
			} else {
				int i = line.toLowerCase().indexOf("java ");
				if (i < 0) {
					i = line.toLowerCase().indexOf("javaw ");
				}
				if (i < 0) {
					i = line.toLowerCase().indexOf("java.exe ");
				}
				if (i < 0) {
					i = line.toLowerCase().indexOf("javaw.exe ");
				}
				if (i >= 0 && (i == 0 || Character.isWhitespace(line.charAt(i-1)))) {
					sb.append(line.substring(0, i)).append(javaHome);
					if (!javaHome.endsWith(File.separator)) {
						sb.append(File.separator);
					}
					sb.append(line.substring(i));
				} else {
					sb.append(line);
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Same rewrite for shell scripts, matching only "java " or "javaw ", and only when the match
	 * is at index 0 or the trimmed line begins with "java". So "  java -jar a" is patched, but
	 * "exec java -jar a" stays unchanged.
	 */
	private static String updateShellFile(File f, String javaHome) throws IOException {
		String s = read(new FileInputStream(f), Charset.forName("UTF-8")).toString();
		BufferedReader b = new BufferedReader(new StringReader(s));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = b.readLine()) != null) {
			String temp = line.trim().toLowerCase();
			if (!temp.isEmpty()) {
				int i = line.toLowerCase().indexOf("java ");
				if (i < 0) {
					i = line.toLowerCase().indexOf("javaw ");
				}
				if (i >= 0 && (i == 0 || temp.startsWith("java"))) {
					sb.append(line.substring(0, i)).append(javaHome);
					if (!javaHome.endsWith(File.separator)) {
						sb.append(File.separator);
					}
					sb.append(line.substring(i));
				} else {
					sb.append(line);
				}
			} else {
				sb.append(line);
			}
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Runs "<path>java -version", reading stderr and then stdout. The third space-separated token
	 * must be quoted, e.g. 'java version "1.8.0_23"' yields {1, 8, 0}. Any failure, including a
	 * missing executable, returns null.
	 */
	private static int[] getJavaVersion(String path) {
		try {
			String cmd = "java";
			if (path != null) {
				if (!path.endsWith(File.separator)) {
					path = path+File.separator;
				}
				cmd = path+cmd;
			}
			String args[] = {cmd, "-version"};
	        Process p = Runtime.getRuntime().exec(args, null, null);
	        p.waitFor();
	        String r;
	        for (int i=0; i<2; i++) {
		        try {
		        	r = readFirstLine(i == 0 ? p.getErrorStream() : p.getInputStream());
		        	String s[] = r == null ? null : r.split(" ");
		        	if (s != null && s.length > 2) {
		        		String v = s[2];
		        		if (v.startsWith("\"") && v.endsWith("\"")) {
		        			v = v.substring(1, v.length()-1);
		        			return parseJavaVersion(v);
		        		}
		        	}
		        } catch (Exception e) {
		        	// Try the other stream
		        }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the platform default charset and leaves the stream open.
	 */
	private static String readFirstLine(InputStream stream) throws IOException {
		InputStreamReader isr = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(isr);
		return br.readLine();
	}
	
	/**
	 * Accepts a string like 1.8.0_23 and returns an array with the leading
	 * number of each dot-separated part, i.e. {1, 8, 0}.
	 * @param vr Java version
	 * @return parsed numbers
	 */
	public static int[] parseJavaVersion(String vr) {
		// A non-numeric first part returns null; later bad parts stay 0. E.g. "17-ea" gives {17},
		// "1.x" gives {1, 0}, "" gives null.
		String ss[] = vr.split("\\.");
		int[] v = new int[ss.length];
		for (int i=0; i<v.length; i++) {
			try {
				String s = ss[i];
				int index = 0;
				while (index < s.length() && Character.isDigit(s.charAt(index))) {
					index++;
				}
				s = s.substring(0, index);
				v[i] = Integer.parseInt(s);
			} catch (Exception e) {
				if (i == 0) {
					return null;
				}
			}
		}
		return v;
	}
	
	/**
	 * True only for a strict ancestor found by walking getParentFile; File.equals compares the
	 * path text without canonicalizing.
	 */
	public static boolean isParent(File f, File parentFile) {
		if (f == null || parentFile == null || f.equals(parentFile)) {
			return false;
		} else {
			while ((f = f.getParentFile()) != null) {
				if (f.equals(parentFile)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Reads everything in 1024-char chunks; closing the reader also closes the given stream, even
	 * on failure.
	 */
	public static StringBuilder read(InputStream is, Charset encoding) throws IOException {
		Reader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, encoding));
			StringBuilder b = new StringBuilder();
			int numRead = 0;
			char buf[] = new char[1024];
			while ((numRead = reader.read(buf)) >= 0) {
				b.append(buf, 0, numRead);
			}
			return b;

		} finally {
            if (reader != null) {
            	reader.close();
            }
        }
	}
	
	/**
	 * Replaces any existing content of the file.
	 */
	public static void write(File f, String content) throws IOException {
		BufferedWriter r = null;
		try {
			r = new BufferedWriter(new FileWriter(f));
			r.append(content);
			r.flush();
		} finally {
			if (r != null) {
				r.close();
			}
		}
	}

	boolean isSkipMacApp() {
		return skipMacApp;
	}

	/**
	 * Must be set before perform runs, since perform reads it only at its start.
	 */
	void setSkipMacApp(boolean skipMacApp) {
		this.skipMacApp = skipMacApp;
	}
	
	
}
