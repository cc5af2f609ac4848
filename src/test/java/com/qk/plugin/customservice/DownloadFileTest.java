/*
 * Checks that the page's downloadFile action enqueues a system download and that the completion
 * broadcast opens the downloaded package. A URL with a file name gives one request, saved in a
 * fixed folder under external storage, with Wi-Fi and mobile networks allowed. A URL ending in
 * ".." adds no request. Completion is simulated in order: the request is marked successful, bytes
 * are supplied for the downloaded URI, the broadcast is sent with id 0, and the main looper runs.
 * A view intent is then expected for a copy of the file in the cache directory, reached through
 * the FileProvider.
 */
package com.qk.plugin.customservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import device.Servers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadFileTest extends MediaChat {
    @Test
    public void fileGoesIntoTheAppFolderAndItsCompletionRunsTheInstall() throws Exception {
        // Set before any page call, because the destination checked below is under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page("downloadFile", "{\"url\":\"" + Servers.FILES_URL + "game.apk\",\"Title\":\"game\"}");
        // This URL's last segment is "..", and the request count of one below shows it enqueues
        // nothing.
        page("downloadFile", "{\"url\":\"" + Servers.FILES_URL + "..\"}");
        Application app = chat.getApplication();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        File folder = new File(Environment.getExternalStorageDirectory(), "quick_青松岭游戏");
        assertEquals(Uri.fromFile(new File(folder, "game.apk")), shadowOf(request).getDestination());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, shadowOf(request).getAllowedNetworkTypes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status alone starts no activity; only the broadcast does.
        assertNull(shadowOf(app).getNextStartedActivity());
        byte[] apk = {'P', 'K'};
        // Id 0 is the same id the completion broadcast carries, so both refer to the one enqueued
        // request.
        Uri downloaded = app.getSystemService(DownloadManager.class).getUriForDownloadedFile(0);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(downloaded, () -> new ByteArrayInputStream(apk));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the receiver's work on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the downloaded package is opened, through the FileProvider
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data URI is the provider's cache path plus the downloaded URI's last segment, and
        // the next assertion finds the copy under that name in the cache directory.
        assertEquals("content://com.quavotor.fzhy.iqiyi.fileProvider/cache/" + downloaded.getLastPathSegment(), view.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), downloaded.getLastPathSegment()).toPath()));
    }
}
