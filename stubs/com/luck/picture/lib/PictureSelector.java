/*
 * Stand-in for the picture picker library (the old picker API is not served): it opens the
 * system's picker or camera and turns what comes back into LocalMedia with a file path and a
 * mime type.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets the picked items from the result Intent itself, unlike the library, which reads back the
 * list its own gallery stored there: ClipData first, then the data URI, then the file the camera
 * was told to write; content URIs are copied into the cache folder to give each LocalMedia a file
 * path, and an unknown type is reported as image/jpeg.
 */
public class PictureSelector {
    private static Activity lastActivity;
    // where the camera was asked to write its picture
    static File cameraFile;

    final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        lastActivity = activity;
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(this, mimeType, true);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (cameraFile != null && cameraFile.exists()) {
            uris.add(Uri.fromFile(cameraFile));
        }
        cameraFile = null;
        for (Uri uri : uris) {
            String path = toFile(uri);
            if (path != null) {
                result.add(new LocalMedia(path, mimeType(uri, path)));
            }
        }
        return result;
    }

    private static String mimeType(Uri uri, String path) {
        String type = "file".equals(uri.getScheme()) ? null : lastActivity.getContentResolver().getType(uri);
        if (type == null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()));
        }
        return type == null ? "image/jpeg" : type;
    }

    // A file URI is used as it is; content is copied into the cache folder under its own name
    private static String toFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        Cursor cursor = lastActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(lastActivity.getCacheDir(), new File(String.valueOf(name)).getName());
        try (InputStream in = lastActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
