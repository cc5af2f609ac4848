/*
 * Checks the asset and URL helpers under Robolectric: finding files and folders in the assets,
 * counting a folder's entries, reading text in several encodings, pulling parameters and file
 * names out of URLs, and reading manifest meta-data.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.qk.plugin.customservice.utils.QGGetAssetsUtils;
import com.qk.plugin.customservice.utils.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsUrlUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetsAreFoundCountedAndRead() {
        // Robolectric lists the asset root as full paths ("web/index.html"), where a device lists
        // "web": only a file at the root shows there by its name
        assertTrue(QGGetAssetsUtils.containsDir(context, "lines.txt"));
        assertFalse(QGGetAssetsUtils.containsDir(context, "none"));
        assertTrue(QGGetAssetsUtils.containsFile(context, "lines.txt"));
        assertFalse(QGGetAssetsUtils.containsFile(context, "none.txt"));
        // The expected 3 matches the three files that the loop below reads from this folder.
        assertEquals(3, QGGetAssetsUtils.getFolderSize(context, "text"));
        for (String name : new String[]{"utf8", "utf16le", "utf16be"}) {
            String text = QGGetAssetsUtils.getFileString(context, "text/" + name + ".txt");
            // A byte-order mark may remain in the result, so it is removed before comparing; the
            // encoding name is the failure message.
            assertEquals(name, "中文", text.replace("\uFEFF", ""));
        }
        // no byte-order mark: GBK, and only the first 200 lines
        String[] lines = QGGetAssetsUtils.getFileString(context, "lines.txt").split("\n");
        assertEquals(200, lines.length);
        assertEquals("中文", lines[0]);
        assertEquals("x", lines[199]);
    }

    @Test
    public void urlParamsNamesAndMetaData() {
        // The URL has two question marks. The expected results show the parameters are read after
        // the last one: a is absent and gives null, a bare flag gives an empty string, and names
        // and values keep their case.
        String url = "http://Cs.Server.Example/p?a=1?Key=AbC&flag";
        assertEquals("AbC", UrlUtils.getParam(url, "Key"));
        assertEquals("", UrlUtils.getParam(url, "flag"));
        assertNull(UrlUtils.getParam(url, "a"));
        assertEquals("pic.png", UrlUtils.getLastName("http://cs.server.example/files/pic.png"));
        Bundle meta = new Bundle();
        meta.putString("QK_ID", "id42");
        // Stores the bundle as the meta-data of the app's package record inside Robolectric's
        // package manager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
        // The stored "id42" comes back without its leading "id", and a missing key gives "0".
        assertEquals("42", UrlUtils.getMetaData(context, "QK_ID"));
        assertEquals("0", UrlUtils.getMetaData(context, "NONE"));
    }
}
