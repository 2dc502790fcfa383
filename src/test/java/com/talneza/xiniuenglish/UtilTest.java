package com.talneza.xiniuenglish;

import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.util.MusicPlayer;
import com.talneza.xiniuenglish.util.ZipUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The utility calls no screen uses yet. */
public class UtilTest extends AppTest {

    /** A zip of the entries: a name ending in / is a folder, any other gets its name as content. */
    private File zip(String... names) throws IOException {
        File file = File.createTempFile("test", ".zip", app.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unZipUnpacksFoldersAndRefusesAnEntryLeavingTheTarget() throws IOException {
        File out = new File(app.getCacheDir(), "out");
        assertTrue(new ZipUtil().unZip(zip("book/", "book/unit/a.txt", "b.txt").getPath(), out.getPath()));
        assertEquals("book/unit/a.txt", read(new File(out, "book/unit/a.txt")));
        assertEquals("b.txt", read(new File(out, "b.txt")));

        File evil = new File(app.getCacheDir(), "outx/c.txt");
        assertFalse(new ZipUtil().unZip(zip("../outx/c.txt").getPath(), out.getPath()));
        assertFalse(evil.exists());
    }

    @Test
    public void getReturnsAPageAndNullOnAnErrorStatus() {
        assertTrue(new MethodUtil().get(app.getString(R.string.appWebsite) + "disclaimer").contains("<h3>服务协议与隐私政策</h3>"));
        assertNull(new MethodUtil().get(app.getString(R.string.appWebsite) + "missing"));
    }

    @Test
    public void formatFileSizeAndDurationOfALocalSound() {
        MethodUtil util = new MethodUtil();
        assertEquals("512.00B", util.formatFileSize(512));
        assertEquals("1.50KB", util.formatFileSize(1536));
        assertEquals("1.50MB", util.formatFileSize(1572864));
        assertEquals("3.00GB", util.formatFileSize(3221225472L));

        String sound = new File(app.getFilesDir(), "word.wav").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1234, 0));
        assertEquals(1234, new MusicPlayer().getDuration(sound));
    }
}
