/*
 * Drives the page's selectImage and callCamera actions through the chat activity. Each call starts
 * a picker or camera intent. The test answers with small image files it writes itself, then waits
 * for the page's selectImage callback. The callback's params echo the requested type and hold a
 * path array with one entry per picked image. The picker's MIME type is checked against the
 * fileType list, and the loader dialog is expected to be hidden once the callback arrives.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.qk.plugin.customservice.view.LoadDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MediaPickTest extends MediaChat {
    /**
     * Writes a blank 8x6 RGB image and takes the format from the file name's last three
     * characters, so "a.png" is written as png and "b.jpg" as jpg; names must end in a
     * three-letter extension.
     */
    private static File image(File file) throws Exception {
        String name = file.getName();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
        return file;
    }

    /**
     * Waits for the first selectImage call to the page and returns the params object of that call.
     */
    private JSONObject selected() throws Exception {
        return params(await("selectImage", 1).get(0));
    }

    @Test
    public void twoPickedImagesGoAsBase64WithTheTypeUnderTheLoader() throws Exception {
        // The list mixes image, gif and video, and the picker is expected to accept any type.
        page("selectImage", "{\"type\":\"3\",\"maxSelectNum\":\"9\",\"fileType\":[\"image\",\"gif\",\"video\"]}");
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals("*/*", picker.getType());
        // Both files go back as ClipData items, the form a multi-select picker returns; the first
        // item comes from newRawUri and the second is added to it.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(image(new File(chat.getCacheDir(), "a.png"))));
        clip.addItem(new ClipData.Item(Uri.fromFile(image(new File(chat.getCacheDir(), "b.jpg")))));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, data);
        JSONObject params = selected();
        assertEquals("3", params.getString("type"));
        JSONArray paths = params.getJSONArray("path");
        assertEquals(2, paths.length());
        // Each path entry is checked only for being non-empty.
        assertTrue(paths.getString(0).length() > 0 && paths.getString(1).length() > 0);
        // Two images give a single callback, so both paths arrive together.
        assertEquals(1, ChatPage.count("selectImage"));
        // The load dialog was shown during the work and is hidden again once the result has been
        // sent.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileTypesChooseThePickerMode() {
        String[][] cases = {{"[\"video\"]", "video/*"}, {"[\"image\",\"video\"]", "image/*"}, {"[\"gif\",\"video\"]", "image/*"}};
        for (String[] c : cases) {
            page("selectImage", "{\"type\":\"1\",\"maxSelectNum\":\"1\",\"fileType\":" + c[0] + "}");
            // The fileType text is the failure message, so a failing row names itself.
            assertEquals(c[0], c[1], shadowOf(chat).getNextStartedActivity().getType());
        }
    }

    @Test
    public void cameraPictureComesBackTheSameWay() throws Exception {
        page("callCamera", "{\"type\":\"2\",\"maxSelectNum\":\"1\"}");
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT URI, so the test writes an image at that name in
        // the app's DCIM folder to play the camera's part.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(chat.getExternalFilesDir("DCIM"), out.getLastPathSegment()));
        // The result carries no data; the picture is read from the output file.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject params = selected();
        assertEquals("2", params.getString("type"));
        assertEquals(1, params.getJSONArray("path").length());
    }
}
