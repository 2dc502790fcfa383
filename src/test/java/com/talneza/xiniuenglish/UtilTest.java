/*
 * Calls utility classes directly against the test app. ZipUtil must unpack nested and misordered
 * entries and refuse a path that climbs out of the target. MethodUtil must fetch a page and format
 * byte sizes, and MusicPlayer must read a duration from Robolectric's media info. SelectorDialog
 * must report -1 for the wheel levels that are hidden when the chosen top item has no children.
 */
package com.talneza.xiniuenglish;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talneza.xiniuenglish.activity.MainAboutActivity;
import com.talneza.xiniuenglish.util.MethodUtil;
import com.talneza.xiniuenglish.util.MusicPlayer;
import com.talneza.xiniuenglish.util.ZipUtil;
import com.talneza.xiniuenglish.weidget.SelectorDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The utility calls no screen uses yet. */
public class UtilTest extends AppTest {

    /** A zip of the entries: a name ending in / is a folder, any other gets its name as content. */
    private File zip(String... names) throws IOException {
        // Entries are written in the order given, which lets a test place a folder entry after a
        // file inside it.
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
        // book/unit/a.txt and b.txt must land under out, each holding its own entry name as text.
        assertTrue(new ZipUtil().unZip(zip("book/", "book/unit/a.txt", "b.txt").getPath(), out.getPath()));
        assertEquals("book/unit/a.txt", read(new File(out, "book/unit/a.txt")));
        assertEquals("b.txt", read(new File(out, "b.txt")));
        // again over that output, with a folder's entry after its file's
        assertTrue(new ZipUtil().unZip(zip("book/unit/a.txt", "book/", "b.txt").getPath(), out.getPath()));

        // The entry ../outx/c.txt resolves beside out, not inside it, so unZip must return false
        // and create nothing there.
        File evil = new File(app.getCacheDir(), "outx/c.txt");
        assertFalse(new ZipUtil().unZip(zip("../outx/c.txt").getPath(), out.getPath()));
        assertFalse(evil.exists());
    }

    @Test
    public void getReturnsAPageAndNullOnAnErrorStatus() {
        // The site page must contain its heading, while a path answered with an error status
        // yields null.
        assertTrue(new MethodUtil().get(app.getString(R.string.appWebsite) + "disclaimer").contains("<h3>服务协议与隐私政策</h3>"));
        assertNull(new MethodUtil().get(app.getString(R.string.appWebsite) + "missing"));
    }

    @Test
    public void formatFileSizeAndDurationOfALocalSound() {
        MethodUtil util = new MethodUtil();
        // Sizes are scaled by 1024 and shown with two decimals. For example, 1536 / 1024 = 1.50
        // KB, 1572864 / 1024² = 1.50 MB and 3221225472 / 1024³ = 3.00 GB. The last value needs a
        // long because it exceeds int.
        assertEquals("512.00B", util.formatFileSize(512));
        assertEquals("1.50KB", util.formatFileSize(1536));
        assertEquals("1.50MB", util.formatFileSize(1572864));
        assertEquals("3.00GB", util.formatFileSize(3221225472L));

        String sound = new File(app.getFilesDir(), "word.wav").getPath();
        // The shadow player reports the registered 1234 ms for this data source, so no real sound
        // file is needed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1234, 0));
        assertEquals(1234, new MusicPlayer().getDuration(sound));
    }

    @Test
    public void selectorReportsMinusOneForTheLevelsAnEmptyTopItemHides() {
        // Top item A has one second-level item with two third-level items, while B has an empty
        // arr2.
        JSONArray arr1 = JSON.parseArray("[{name:'A',arr2:[{name:'a',arr3:[{name:'x'},{name:'y'}]}]},{name:'B',arr2:[]}]");
        SelectorDialog dialog = new SelectorDialog(Robolectric.buildActivity(MainAboutActivity.class).setup().get(), arr1);
        int[] confirmed = new int[3];
        dialog.setOnSelectorListener(new SelectorDialog.OnSelectorListener() {
            @Override
            public void onCanceled() {
            }

            @Override
            public void onConfirmed(int index1, int index2, int index3) {
                confirmed[0] = index1;
                confirmed[1] = index2;
                confirmed[2] = index3;
            }
        });
        dialog.show();
        // The last third-wheel entry is picked first, then B on the first wheel. Switching to B
        // must hide the third wheel and drop the earlier choice, so the confirmed indexes are 1,
        // -1, -1.
        ProfileTest.pickLast(dialog, R.id.wheelView3);
        ProfileTest.pickLast(dialog, R.id.wheelView1);
        assertEquals(View.GONE, dialog.findViewById(R.id.wheelView3).getVisibility());
        dialog.findViewById(R.id.confirmText).performClick();
        assertArrayEquals(new int[]{1, -1, -1}, confirmed);
    }
}
