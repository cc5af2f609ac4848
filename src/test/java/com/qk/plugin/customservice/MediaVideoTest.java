/*
 * Covers picking a video and uploading it to the "api" URL given in the page's params. Progress is
 * reported through uploadVideoRate. Success sends uploadVideoSuccess with the file URL and a
 * messageKey, followed by sendVideo with the same key and a first frame; failure sends
 * uploadVideoFail. The messageKey is the MD5 of the file name without its extension. Videos over
 * the 20 MB limit are first transcoded into "_quick_copy_" files. Robolectric's media retriever
 * shadow supplies the frame and size read for each path.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.qk.plugin.customservice.utils.MD5Utils;

import device.Servers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class MediaVideoTest extends MediaChat {
    /**
     * One mebibyte; sizes are counted in whole units of it, so 21*MB-1 bytes counts as twenty and
     * goes as it is, while 21*MB counts as twenty-one and is transcoded.
     */
    private static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A video of this size, with the size and first frame the device would read from it. */
    private File video(String name, long size) throws Exception {
        // setLength makes a zero-filled file of the wanted size without writing its bytes.
        File file = tmp.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        // Registers a 4x4 first frame for this path, so the sendVideo data is not empty.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** The size the device reads from this video and from each of its transcoded copies. */
    private static void size(String path) {
        // Index 0 is the video itself and 1 to 5 its copies: "big.mp4" gives
        // "big_quick_copy_1.mp4" and so on, while "take.MOV" has no ".mp4" to strip and gives
        // "take.MOV_quick_copy_1.mp4".
        for (int i = 0; i < 6; i++) {
            String copy = i == 0 ? path : path.replace(".mp4", "") + "_quick_copy_" + i + ".mp4";
            // Every path reports 640x360, so the transcoder can read dimensions from the original
            // and from each copy.
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        }
    }

    private void pick(File video, String api) {
        page("selectImage", "{\"type\":\"1\",\"maxSelectNum\":\"1\",\"fileType\":[\"video\"],\"api\":\"" + api + "\"}");
        Intent picker = shadowOf(chat).getNextStartedActivity();
        // A single pick comes back as the intent's data URI, not as ClipData.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    }

    @Test
    public void videoOfTwentyWholeMegabytesIsUploadedAsItIsWithThrottledRates() throws Exception {
        // Elapsed time bounds how many rate calls are allowed.
        long start = System.currentTimeMillis();
        pick(video("clip.mp4", 21 * MB - 1), Servers.UPLOAD_URL);
        JSONObject done = params(await("uploadVideoSuccess", 1).get(0));
        long took = System.currentTimeMillis() - start;
        assertEquals(Servers.FILES_URL + "clip.mp4", done.getString("url"));
        assertEquals(MD5Utils.md5String("clip"), done.getString("messageKey"));
        JSONObject frame = params(await("sendVideo", 1).get(0));
        assertEquals(done.getString("messageKey"), frame.getString("messageKey"));
        assertFalse(frame.getString("data").isEmpty());
        List<String> rates = await("uploadVideoRate", 1);
        // Rates are throttled: at most two plus one per 500 ms elapsed, so a 1200 ms upload allows
        // four.
        assertTrue(rates.size() + " rates in " + took + " ms", rates.size() <= 2 + took / 500);
        assertEquals("上传中100%", params(rates.get(rates.size() - 1)).getString("rate"));
        // No compression text appears, since this video is not transcoded.
        assertFalse(rates.toString().contains("压缩中"));
    }

    @Test
    public void videoOverTwentyMegabytesIsTranscodedFirstAndTheCopyDeletedAfterUpload() throws Exception {
        File big = video("big.mp4", 21 * MB);
        size(big.getPath());
        pick(big, Servers.UPLOAD_URL);
        // the stand-in keeps the size: every bitrate level is tried, and the last copy is sent
        assertEquals(Servers.FILES_URL + "big6.mp4", params(await("uploadVideoSuccess", 1).get(0)).getString("url"));
        assertEquals("无法压缩到小于20M", ShadowToast.getTextOfLatestToast());
        String r = await("uploadVideoRate", 1).toString();
        assertTrue(r, r.contains("压缩中100%"));
        // The copy that was sent is deleted after the upload, while the original stays.
        assertFalse(new File(tmp.getRoot(), "big_quick_copy_6.mp4").exists());
        assertTrue(big.exists());
    }

    @Test
    public void nonMp4VideoIsTranscodedBesideItAndAFailedTranscodeIsReported() throws Exception {
        File mov = video("take.MOV", 21 * MB);
        size(mov.getPath());
        pick(mov, Servers.UPLOAD_URL);
        // A non-mp4 source is still transcoded to an mp4 copy, and the original keeps its full
        // length.
        assertEquals(Servers.FILES_URL + "take.MOV6.mp4", params(await("uploadVideoSuccess", 1).get(0)).getString("url"));
        assertEquals(21 * MB, mov.length());
        File stuck = video("stuck.mp4", 21 * MB);
        size(stuck.getPath());
        // the transcoder cannot write its copy
        new File(tmp.getRoot(), "stuck_quick_copy_1.mp4").mkdir();
        pick(stuck, Servers.UPLOAD_URL);
        assertEquals(MD5Utils.md5String("stuck"), params(await("uploadVideoFail", 1).get(0)).getString("messageKey"));
    }

    @Test
    public void failedUploadIsReported() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the upload fails.
        pick(video("lost.mp4", 1000), "http://127.0.0.1:1/upload");
        assertEquals(MD5Utils.md5String("lost"), params(await("uploadVideoFail", 1).get(0)).getString("messageKey"));
    }
}
