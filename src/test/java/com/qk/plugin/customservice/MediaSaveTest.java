/*
 * Exercises setMedia, which saves a base64 data URI or a downloaded image or video into a
 * customsdk folder under external storage. The outcome is reported to the page as setMediaSuccess,
 * setMediaFail and setMediaRate calls. Nothing is reported until write permission is granted.
 * Downloads come from the local test server.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import device.Servers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MediaSaveTest extends MediaChat {
    private void setMedia(String type, String src) {
        page("setMedia", "{\"type\":\"" + type + "\",\"src\":\"" + src + "\"}");
    }

    /**
     * Reads a saved file's bytes by name from the customsdk folder.
     */
    private static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "customsdk/" + name).toPath());
    }

    @Test
    public void base64ImageImageUrlAndVideoUrlAreSavedUnderCustomsdk() throws Exception {
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // An image from a data URI gets a name the test cannot predict, so the folder is listed
        // and must hold exactly one file.
        setMedia("1", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        await("setMediaSuccess", 1);
        String[] shots = new File(Environment.getExternalStorageDirectory(), "customsdk").list();
        assertEquals(1, shots.length);
        assertArrayEquals(png, saved(shots[0]));
        // 5000 bytes with a nonzero last byte, so a truncated copy fails the comparison.
        byte[] picture = new byte[5000];
        picture[4999] = 7;
        // Servers.put serves these bytes and returns their URL; the saved file takes the URL's
        // file name.
        setMedia("1", Servers.put("pic.png", picture));
        await("setMediaSuccess", 2);
        assertArrayEquals(picture, saved("pic.png"));
        // For a video, the "key" query value names the saved file, so "?key=v42" saves as
        // "v42.mp4" rather than "clip.mp4".
        setMedia("2", Servers.put("clip.mp4", png) + "?key=v42");
        await("setMediaSuccess", 3);
        assertArrayEquals(png, saved("v42.mp4"));
        // By the end, at least four rate calls are expected, and the last one's rate text marks
        // the download as finished.
        List<String> rates = await("setMediaRate", 4);
        assertEquals("下载100", params(rates.get(rates.size() - 1)).getString("rate"));
    }

    @Test
    public void emptySrcOrFailedDownloadFailsOnceWriteIsGranted() throws Exception {
        // Without write permission, not even a failure reaches the page: the list of scripts stays
        // empty.
        setMedia("1", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ChatPage.SCRIPTS.size());
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setMedia("1", "");
        setMedia("2", "");
        await("setMediaFail", 2);
        // Nothing listens on port 1 of the loopback address, so the download fails and gives the
        // third failure.
        setMedia("1", "http://127.0.0.1:1/pic.png");
        await("setMediaFail", 3);
    }
}
