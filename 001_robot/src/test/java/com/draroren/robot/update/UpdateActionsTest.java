package com.draroren.robot.update;

import static org.junit.jupiter.api.Assertions.*;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The download with its CRC check and the unzip on exit with the file policies. */
class UpdateActionsTest {

    /**
     * NEW names the zip and becomes the suffix of a kept copy of a new file. OLD, the running
     * version, becomes the suffix of an overwritten file's old copy.
     */
    static final String NEW = "4.1.5-20160901.1", OLD = ApplicationSupport.APPLICATION_VERSION;

    @TempDir
    File dir;

    UserConfiguration cfg = UserConfiguration.getInstance();

    /**
     * Download and unzip work in dir/tmp. UserConfiguration is a shared instance, so reset()
     * removes every key the tests set or the actions write.
     */
    @BeforeEach
    void useTempDir() {
        new File(dir, "tmp").mkdir();
        cfg.setBoolean("update.useCustomTempDir", true);
        cfg.setString("update.customTempDir", new File(dir, "tmp").getPath());
    }

    @AfterEach
    void reset() {
        for (String k : new String[] {"update.useCustomTempDir", "update.customTempDir", "update.backupDir", "update.log"}) {
            cfg.remove(k);
        }
    }

    /**
     * Arguments alternate entry name and text, so their count must be even.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File f = new File(dir, "tplan_robot_enterprise" + NEW + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    void theDownloadIsCheckedWithItsCrc32() throws Exception {
        File zip = zip("a.txt", "new a");
        DownloadAction da = new DownloadAction();
        da.setSourceUrl(new URL("file://localhost" + zip.getAbsolutePath()));
        da.setCheckSum(UpdateManager.getCheckSum(zip));
        da.run();
        assertNull(da.getError());
        assertEquals(1F, da.getProgress());
        assertEquals(new File(dir, "tmp"), da.getTargetFile().getParentFile());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(da.getTargetFile().toPath()));

        DownloadAction bad = new DownloadAction();
        bad.setSourceUrl(new URL("file://localhost" + zip.getAbsolutePath()));
        bad.setTargetFile(new File(dir, "saved.zip"));
        // A checksum off by one must fail with an IOException naming CRC32 and delete the target
        // file.
        bad.setCheckSum(UpdateManager.getCheckSum(zip) + 1);
        bad.run();
        assertTrue(bad.getError() instanceof IOException);
        assertTrue(bad.getError().getMessage().contains("CRC32"));
        assertFalse(new File(dir, "saved.zip").exists(), "a damaged download is deleted");
    }

    @Test
    void theUnzipOnExitFollowsTheFilePolicies() throws Exception {
        File install = new File(dir, "install");
        new File(install, "sub").mkdirs();
        for (String n : new String[] {"keep", "keepCopy", "over", "overCopy", "plain"}) {
            Files.write(new File(install, "sub/" + n).toPath(), ("old " + n).getBytes("UTF-8"));
        }
        File zip = zip("sub/keep", "new keep", "sub/keepCopy", "new keepCopy", "sub/over", "new over",
                "sub/overCopy", "new overCopy", "sub/plain", "new plain", "lib/added", "new added");
        // Keys use File.separator, so they match the platform's paths. The assertions show what
        // each policy does: 0 keeps the installed file, 1 keeps it and saves the new one with the
        // NEW suffix, 2 overwrites it after a backup, 3 overwrites it and keeps the old one with
        // the OLD suffix.
        Map<Object, Integer> policy = new HashMap<Object, Integer>();
        String s = "sub" + File.separator;
        policy.put(s + "keep", 0);
        policy.put(s + "keepCopy", 1);
        policy.put(s + "over", 2);
        policy.put(s + "overCopy", 3);

        UnzipAction a = new UnzipAction();
        a.setTargetBuild(NEW);
        a.setOverwrite(true);
        a.setSourceFile(zip);
        a.setTargetFile(install);
        a.setFilePolicy(policy);
        UpdateHook hook = new UpdateHook();
        hook.tasks.add(a);
        // The hook runs its queued tasks, here the unzip.
        hook.run();

        assertEquals("old keep", read(new File(install, "sub/keep")));
        assertEquals("old keepCopy", read(new File(install, "sub/keepCopy")));
        assertEquals("new keepCopy", read(new File(install, "sub/keepCopy." + NEW)));
        assertEquals("new over", read(new File(install, "sub/over")));
        assertEquals("new overCopy", read(new File(install, "sub/overCopy")));
        assertEquals("old overCopy", read(new File(install, "sub/overCopy." + OLD)));
        assertEquals("new plain", read(new File(install, "sub/plain")));
        assertEquals("new added", read(new File(install, "lib/added")));

        // Only the overwritten policy 2 file goes to the backup directory. A kept file does not.
        File backup = new File(cfg.getString("update.backupDir"));
        assertEquals("old over", read(new File(backup, "sub/over")));
        assertFalse(new File(backup, "sub/keep").exists());
        assertTrue(read(new File(cfg.getString("update.log"))).contains("Update finished"));

        // Without overwrite, an installed file without a policy is kept
        Files.write(new File(install, "sub/plain").toPath(), "mine".getBytes("UTF-8"));
        a.setOverwrite(false);
        a.setFilePolicy(null);
        // Runs the unzip again directly, without the hook.
        a.execute(null);
        assertEquals("mine", read(new File(install, "sub/plain")));
    }
}
