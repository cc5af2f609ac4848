/*
 * Stand-in for the picture picker library's selection builder (the old picker API is not
 * served). Only the media type, the camera and the number of items change what is opened; the
 * other options are taken and left to the system's picker.
 */
package com.luck.picture.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;

/**
 * Hands the request in forResult to the system picker or camera app instead of the library's own
 * gallery screen; maxSelectNum only switches EXTRA_ALLOW_MULTIPLE on, so unlike that gallery
 * nothing caps how many items come back.
 */
public class PictureSelectionModel {
    private final PictureSelector selector;
    private final int mimeType;
    private final boolean camera;
    private int maxSelectNum = 9;

    PictureSelectionModel(PictureSelector selector, int mimeType, boolean camera) {
        this.selector = selector;
        this.mimeType = mimeType;
        this.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        return this;
    }

    public PictureSelectionModel previewImage(boolean previewImage) {
        return this;
    }

    public PictureSelectionModel compressGrade(int compressGrade) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean isCamera) {
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        return this;
    }

    public PictureSelectionModel compressMode(int compressMode) {
        return this;
    }

    public PictureSelectionModel compressMaxKB(int compressMaxKB) {
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        return this;
    }

    public PictureSelectionModel selectionMedia(List<LocalMedia> selectionMedia) {
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent;
        if (camera) {
            boolean video = mimeType == PictureMimeType.ofVideo();
            intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = selector.activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
            dir.mkdirs();
            // The photo or video path is kept in the static PictureSelector.cameraFile for
            // obtainMultipleResult.
            PictureSelector.cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            Uri output = FileProvider.getUriForFile(selector.activity, selector.activity.getPackageName() + ".fileProvider", PictureSelector.cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeType == PictureMimeType.ofVideo()) {
                intent.setType("video/*");
            } else if (mimeType == PictureMimeType.ofImage()) {
                intent.setType("image/*");
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1);
        }
        selector.activity.startActivityForResult(intent, requestCode);
    }
}
