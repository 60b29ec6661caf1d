/*
 * Builds a new HashMap from the TYPES pairs on each getMimeMap call, so a caller may change its
 * map without touching anyone else's. Lookup is by exact key, so an upper-case or dotless
 * extension finds nothing, and get returns null for it.
 */
package com.talletia.smarthome.nas.util;

import java.util.HashMap;

/**
 * MIME types of the files the NAS pages open, keyed by the lower-case extension with its dot
 * (".pdf").
 */
public class MyMimeMap {
    /**
     * Each row is an extension and its type. Several extensions may share one type, as .htm and
     * .html do, and if an extension were repeated, only the later row would be kept.
     */
    private static final String[][] TYPES = {
            {".3gp", "video/3gpp"}, {".apk", "application/vnd.android.package-archive"},
            {".avi", "video/x-msvideo"}, {".bmp", "image/bmp"}, {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".flac", "audio/flac"}, {".gif", "image/gif"}, {".gz", "application/gzip"},
            {".htm", "text/html"}, {".html", "text/html"}, {".jpeg", "image/jpeg"}, {".jpg", "image/jpeg"},
            {".json", "application/json"}, {".log", "text/plain"}, {".m4a", "audio/mp4"},
            {".mkv", "video/x-matroska"}, {".mov", "video/quicktime"}, {".mp3", "audio/mpeg"},
            {".mp4", "video/mp4"}, {".mpeg", "video/mpeg"}, {".mpg", "video/mpeg"}, {".ogg", "audio/ogg"},
            {".pdf", "application/pdf"}, {".png", "image/png"}, {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".rar", "application/vnd.rar"}, {".rtf", "application/rtf"}, {".tar", "application/x-tar"},
            {".txt", "text/plain"}, {".wav", "audio/wav"}, {".webp", "image/webp"}, {".wma", "audio/x-ms-wma"},
            {".wmv", "video/x-ms-wmv"}, {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xml", "text/xml"}, {".zip", "application/zip"},
    };

    /**
     * For example, getMimeMap().get(".jpg") gives image/jpeg, while ".JPG" gives null.
     */
    public static HashMap<String, String> getMimeMap() {
        HashMap<String, String> map = new HashMap<>();
        for (String[] type : TYPES) {
            map.put(type[0], type[1]);
        }
        return map;
    }
}
