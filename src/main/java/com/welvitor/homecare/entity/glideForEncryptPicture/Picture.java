/*
 * Model for an encrypted picture, holding its URL, encryption method and media key; ImageLoader
 * downloads picUrl and decrypts the bytes with mediaKey. Equality and hashing use only the URL and
 * method, which makes them the Glide cache identity.
 */
package com.welvitor.homecare.entity.glideForEncryptPicture;

import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * this model is used to public private variable {@link #picUrl} and {@link #encryptMethod} to {@link ImageLoader}
 */
public class Picture {
    private int encryptMethod;
    private byte[] mediaKey;
    private String picUrl;

    public Picture(String picUrl, int encryptMethod, byte[] mediaKey) {
        this.picUrl = picUrl;
        this.encryptMethod = encryptMethod;
        this.mediaKey = mediaKey;
    }

    public int getEncryptMethod() {
        return encryptMethod;
    }

    public byte[] getMediaKey() {
        return mediaKey;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setEncryptMethod(int encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    public void setMediaKey(byte[] mediaKey) {
        this.mediaKey = mediaKey;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A String argument matches when it equals picUrl; a Picture matches on picUrl and
        // encryptMethod, with mediaKey ignored.
        if(obj instanceof String) {
            return picUrl != null && picUrl.equals(obj);
        }else if (obj instanceof Picture) {
            Picture picture = (Picture) obj;
            if (picUrl != null && picture != null && picUrl.equals(picture.picUrl)) {
                if (encryptMethod == picture.encryptMethod) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Needs a non-null picUrl. Example: the same URL with methods 1 and 2 gives hashes one
        // apart. Changing picUrl or encryptMethod through the setters changes the hash and so the
        // cache key.
        return picUrl.hashCode() + encryptMethod;
    }

    @Override
    public String toString() {
        return "Picture{" +
                "encryptMethod=" + encryptMethod +
                ", mediaK_ey=" + Arrays.toString(mediaKey) +
                ", picUrl='" + picUrl + '\'' +
                '}';
    }
}
