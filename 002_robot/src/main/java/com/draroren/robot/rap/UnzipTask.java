/*
 * Extracts a package zip into a work item directory while exposing a progress fraction and a stop
 * flag. It rejects any entry that would resolve outside the target directory. It also remembers
 * where tprproject.xml was found. perform() stores the extracted directory for getProjectDir().
 */
package com.draroren.robot.rap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a package
 */
class UnzipTask extends AbstractRequest {

    private final File sourceFile;
    private boolean stop = false;
    /**
     * One-element array holding a progress value from 0 to 1.
     */
    private final float[] unzipProgress = new float[1];

    private File projectDir;
    private File targetDir;
    private File projectFile;

    public UnzipTask(File zipFile) {
	this.sourceFile = zipFile;
    }

    @Override
    protected void perform() throws Exception {
	projectDir = extract();
    }

    private File extract() throws Exception {
	// Reset at the start, so setStop(true) before perform() has no effect.
	stop = false;
	unzipProgress[0] = 0;

	String dirName;
	File dirFile = targetDir;

	// Without a set target, the name is the archive name minus its last extension: "pkg.zip"
	// becomes "pkg". Taken names get a hex counter, giving pkg0 to pkg9, then pkga.
	if (dirFile == null) {
	    dirName = sourceFile.getName();
	    int dot = dirName.lastIndexOf('.');
	    if (dot >= 0) {
		dirName = dirName.substring(0, dot);
	    }
	    dirFile = new File(RAP3Constants.APP_WORKITEM_DIR, dirName);
	    if (dirFile.exists()) {
		int i = 0;
		do {
		    dirFile = new File(RAP3Constants.APP_WORKITEM_DIR, dirName + Integer.toHexString(i++));
		} while (dirFile.exists());
	    }
	}
	dirFile.mkdirs();

	if (debug) {
	    log("Extracting the package to " + dirFile);
	}

	final int BUF_SIZE = 4096;
	byte[] buf = new byte[BUF_SIZE];
	ZipInputStream in = null;

	try {
	    final long fileSize = sourceFile.length();

	    long sum = 0;
	    String fileName;
	    in = new ZipInputStream(new FileInputStream(sourceFile));
	    ZipEntry ze = in.getNextEntry();

	    String targetPath = dirFile.getAbsolutePath();
	    // A trailing separator lets entry names be appended as child paths.
	    if (!targetPath.endsWith(File.separator)) {
		targetPath += File.separator;
	    }
	    // The separator stops a sibling such as "pkg2" from passing the prefix test against "pkg".
	    String canonicalTarget = dirFile.getCanonicalPath() + File.separator;

	    File f;
	    int count;
	    // The stop flag is checked only between entries. A stop keeps the files already written,
	    // and the directory is still returned.
	    while (ze != null && !isStop()) {
		fileName = ze.toString();
		f = new File(targetPath + fileName);
		// Reject entries that would be written outside of the target directory
		if (!f.getCanonicalPath().startsWith(canonicalTarget)) {
		    throw new IOException("Entry is outside of the target directory: " + fileName);
		}
		// Progress compares summed compressed entry sizes with the archive's length on disk.
		sum += ze.getCompressedSize();

		if (ze.isDirectory()) {
		    if (debug) {
			System.out.println(" Creating directory " + f);
		    }
		    if (!f.exists() && !f.mkdirs()) {
			throw new IOException("Failed to create directory " + f);
		    }
		} else {
		    // Creates parent directories for file entries whose directory entries come later or
		    // are absent.
		    f.getParentFile().mkdirs();
		    if (debug) {
			System.out.println(" Writing " + f);
		    }

		    FileOutputStream out = new FileOutputStream(f);
		    // read returns -1 at the end of the current entry, not at the end of the archive.
		    while ((count = in.read(buf, 0, BUF_SIZE)) > -1) {
			int toWrite = count;

			out.write(buf, 0, toWrite);
		    }
		    out.close();

		    // The name is matched without regard to case at any depth; if several match, the last
		    // one wins.
		    if (f.getName().equalsIgnoreCase("tprproject.xml")) {
			projectFile = f;
		    }
		}

		in.closeEntry();
		// Progress is capped at 0.99 here, for example 500 of 1000 bytes gives 0.5, so only the
		// finally block reports 1.0.
		ze = in.getNextEntry();

		// Calculate progress
		unzipProgress[0] = Math.min(((float) sum) / ((float) fileSize), 0.99f);
	    }

	    in.close();

	} finally {
	    // Set even on failure or stop, so pollers always see completion.
	    unzipProgress[0] = 1.0f;
	}

	return dirFile;
    }

    /**
     * @return the projectDir
     */
    public File getProjectDir() {
	return projectDir;
    }

    /**
     * @param targetDir the targetDir to set
     */
    public void setTargetDir(File targetDir) {
	this.targetDir = targetDir;
    }

    /**
     * @return the projectFile
     */
    public File getProjectFile() {
	return projectFile;
    }

    /**
     * @return the unzipProgress
     */
    float getUnzipProgress() {
	return unzipProgress[0];
    }

    /**
     * @return the stop
     */
    public boolean isStop() {
	return stop;
    }

    /**
     * @param stop the stop to set
     */
    public void setStop(boolean stop) {
	this.stop = stop;
    }
}
