package com.qk.plugin.customservice;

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

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadFileTest extends MediaChat {
    @Test
    public void fileGoesIntoTheAppFolderAndItsCompletionRunsTheInstall() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page("downloadFile", "{\"url\":\"" + Servers.FILES_URL + "game.apk\",\"Title\":\"game\"}");
        page("downloadFile", "{\"url\":\"" + Servers.FILES_URL + "..\"}");
        Application app = chat.getApplication();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        File folder = new File(Environment.getExternalStorageDirectory(), "quick_青松岭游戏");
        assertEquals(Uri.fromFile(new File(folder, "game.apk")), shadowOf(request).getDestination());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
}
