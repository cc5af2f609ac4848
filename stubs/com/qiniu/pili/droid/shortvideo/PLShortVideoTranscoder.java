/*
 * Stand-in for the short-video SDK's transcoder, a device video codec (not served): it does not
 * re-encode. It writes the source to the destination on a worker thread, reporting progress, then
 * success; a missing or unreadable source fails.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PLShortVideoTranscoder {
    public static final int ERROR_NO_SOURCE = 1;
    public static final int ERROR_IO = 2;

    private final String src;
    private final String dest;

    public PLShortVideoTranscoder(Context context, String src, String dest) {
        this.src = src;
        this.dest = dest;
    }

    public boolean transcode(int width, int height, int bitrate, boolean reverse, final PLVideoSaveListener listener) {
        final File source = new File(src);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!source.isFile()) {
                    listener.onSaveVideoFailed(ERROR_NO_SOURCE);
                    return;
                }
                long total = Math.max(source.length(), 1);
                long done = 0;
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[1 << 20];
                    for (int len; (len = in.read(buf)) != -1; ) {
                        out.write(buf, 0, len);
                        done += len;
                        listener.onProgressUpdate((float) done / total);
                    }
                } catch (Exception e) {
                    listener.onSaveVideoFailed(ERROR_IO);
                    return;
                }
                listener.onSaveVideoSuccess(dest);
            }
        }).start();
        return true;
    }
}
