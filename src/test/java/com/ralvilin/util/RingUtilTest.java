/*
 * Checks RingUtil under Robolectric: where its folders go with and without mounted external
 * storage, and that its copy acts only on an existing source.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingUtilTest {
    @Test
    public void pathsAreOnTheCardAndMadeOnDemand() {
        // Before storage is mounted, the root falls back to /data.
        assertEquals("/data", RingUtil.getRootPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String card = Environment.getExternalStorageDirectory().toString();
        // Once storage is mounted, the root is the external storage directory.
        assertEquals(card, RingUtil.getRootPath());
        RingUtil.setSubFolder("birds");
        // No mkdirs appears here, so the getters themselves must create the folders they return.
        assertEquals(card + "/MagicRing/birds", RingUtil.getSubFolder());
        assertTrue(new File(card + "/MagicRing/birds").isDirectory());
        assertEquals(card + "/MagicRing/temp", RingUtil.getTempFolder());
        assertTrue(new File(card + "/MagicRing/temp").isDirectory());
    }

    @Test
    public void copyFileCopiesAnExistingFileOnly() throws Exception {
        File dir = Files.createTempDirectory("ring").toFile();
        File from = new File(dir, "a.mp3");
        Files.write(from.toPath(), new byte[] { 1, 2, 3 });
        RingUtil.copyFile(from.getPath(), dir + "/b.mp3");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "b.mp3").toPath()));
        // A missing source produces no destination file and throws nothing.
        RingUtil.copyFile(dir + "/missing.mp3", dir + "/c.mp3");
        assertFalse(new File(dir, "c.mp3").exists());
    }
}
