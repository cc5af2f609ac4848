/*
 * Stand-in for the picture picker library's picked item (the old picker API is not served).
 */
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String pictureType;

    public LocalMedia(String path, String pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    // The stand-in does not compress: the picked file is sent as it is
    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return null;
    }

    public String getPictureType() {
        return pictureType;
    }
}
