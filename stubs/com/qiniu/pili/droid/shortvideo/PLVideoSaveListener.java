/*
 * Stand-in for the short-video SDK's save listener (a device codec, not served).
 */
package com.qiniu.pili.droid.shortvideo;

public interface PLVideoSaveListener {
    void onSaveVideoSuccess(String destFile);

    void onSaveVideoFailed(int errorCode);

    void onSaveVideoCanceled();

    // percentage runs from 0 to 1
    void onProgressUpdate(float percentage);
}
