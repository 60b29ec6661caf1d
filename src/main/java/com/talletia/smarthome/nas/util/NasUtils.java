/*
 * Static helpers for sending local photos and videos: they build MediaStore content URIs from ids,
 * load thumbnails as JPEG bytes, and read capture time, duration and GPS position into a
 * TransferData. getThumbnail tries a video's cover frame from fillVideoMetadata first and falls
 * back to a MediaStore thumbnail. getMediaInfo combines a MediaStore query with getLatLong. Other
 * helpers slice paths and file names, format sizes, hash text, map classifier subclass names to
 * indices, and check Wi-Fi and activity state through the activity stack and current activity name
 * kept in BaseApp.
 */
package com.talletia.smarthome.nas.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import androidx.core.content.ContextCompat;

import cn.com.talletia.app.base.ui.BaseApp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.entity.TransferData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

/**
 * NAS 工具类
 */
public class NasUtils {

    /**
     * Classifier table as JSON text: 6 categories and 13 subclasses, with every index held as a
     * string and each subclass repeating its parent's CategoryIndex and names.
     * findSubIndexBySubClassName parses it on each call and matches on SubclassEnName.
     */
    public static final String AI_CAPABILITIES = "{\"CategoryNumber\":\"6\",\"CategoryList\":[{\"CategoryIndex\":\"0\",\"CategoryEnName\":\"plants\",\"CategoryChName\":\"植物\"},{\"CategoryIndex\":\"1\",\"CategoryEnName\":\"food\",\"CategoryChName\":\"食物\"},{\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"CategoryIndex\":\"3\",\"CategoryEnName\":\"building\",\"CategoryChName\":\"建筑\"},{\"CategoryIndex\":\"4\",\"CategoryEnName\":\"interior\",\"CategoryChName\":\"室内\"},{\"CategoryIndex\":\"5\",\"CategoryEnName\":\"text\",\"CategoryChName\":\"文本\"}],\"SubclassNumber\":\"13\",\"SubclassList\":[{\"SubclassIndex\":\"0\",\"SubclassEnName\":\"greenPlants\",\"SubclassChName\":\"绿植\",\"CategoryIndex\":\"0\",\"CategoryEnName\":\"plants\",\"CategoryChName\":\"植物\"},{\"SubclassIndex\":\"1\",\"SubclassEnName\":\"flower\",\"SubclassChName\":\"鲜花\",\"CategoryIndex\":\"0\",\"CategoryEnName\":\"plants\",\"CategoryChName\":\"植物\"},{\"SubclassIndex\":\"2\",\"SubclassEnName\":\"stirfry\",\"SubclassChName\":\"炒菜\",\"CategoryIndex\":\"1\",\"CategoryEnName\":\"food\",\"CategoryChName\":\"食物\"},{\"SubclassIndex\":\"3\",\"SubclassEnName\":\"bluesky\",\"SubclassChName\":\"蓝天\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"4\",\"SubclassEnName\":\"sunriseandsunset\",\"SubclassChName\":\"日出日落\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"5\",\"SubclassEnName\":\"mountain\",\"SubclassChName\":\"山\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"6\",\"SubclassEnName\":\"waterfront\",\"SubclassChName\":\"水滨\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"7\",\"SubclassEnName\":\"waterfall\",\"SubclassChName\":\"瀑布\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"8\",\"SubclassEnName\":\"nightScene\",\"SubclassChName\":\"夜景\",\"CategoryIndex\":\"2\",\"CategoryEnName\":\"scenery\",\"CategoryChName\":\"风景\"},{\"SubclassIndex\":\"9\",\"SubclassEnName\":\"building\",\"SubclassChName\":\"建筑\",\"CategoryIndex\":\"3\",\"CategoryEnName\":\"building\",\"CategoryChName\":\"建筑\"},{\"SubclassIndex\":\"10\",\"SubclassEnName\":\"interior\",\"SubclassChName\":\"室内\",\"CategoryIndex\":\"4\",\"CategoryEnName\":\"interior\",\"CategoryChName\":\"室内\"},{\"SubclassIndex\":\"11\",\"SubclassEnName\":\"text\",\"SubclassChName\":\"文本\",\"CategoryIndex\":\"5\",\"CategoryEnName\":\"text\",\"CategoryChName\":\"文本\"},{\"SubclassIndex\":\"12\",\"SubclassEnName\":\"cards\",\"SubclassChName\":\"卡证\",\"CategoryIndex\":\"5\",\"CategoryEnName\":\"text\",\"CategoryChName\":\"文本\"}]}";

    /**
     * Tag passed to every log call in this class.
     */
    public static final String NAS_TAG = "NAS ";

    /**
     * The id is appended as text, so an id of "42" gives the images collection URI followed by
     * "/42/thumbnails/" and the MICRO_KIND value; a null id becomes the segment "null".
     */
    public static String getThumbnailUriFromId(String id) {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri targetUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        targetUri = Uri.withAppendedPath(targetUri, "thumbnails");
        targetUri = Uri.withAppendedPath(targetUri, String.valueOf(MediaStore.Images.Thumbnails.MICRO_KIND)); // 3 for MICRO
        return targetUri.toString();
    }

    /**
     * Only the exact string "video" selects the video collection; null, "VIDEO" or any other value
     * selects images. For example (7, "video") gives the video collection URI followed by "/7".
     */
    public static String getMediaUriFromId(long fileId, String isVideo) {
        Uri mediaUri;
        if ("video".equals(isVideo)) {
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri targetUri = Uri.withAppendedPath(mediaUri, String.valueOf(fileId));
        return targetUri.toString();
    }

    /**
     * Returns null when the parsed URI has no path segments.
     */
    public static String getLastSegmentFromUriString(String uriString) {
        Uri uri = Uri.parse(uriString);
        return uri.getLastPathSegment();
    }

    /**
     * Returns the thumbnail as JPEG bytes, or null when no bitmap could be loaded or compressing
     * it failed.
     */
    public static byte[] getThumbnail(Context context, String uri, boolean isImage) {
        Bitmap bitmap = null;
        String lastSegment = getLastSegmentFromUriString(uri);
        try {
            // The last path segment must be a numeric id. Only IOException is caught below, so a
            // NumberFormatException from this parse reaches the caller.
            long id = Long.parseLong(lastSegment);
            if (isImage) {
                final int kind = MediaStore.Images.Thumbnails.MINI_KIND;
                // From Android 11 the thumbnail comes from ContentResolver.loadThumbnail at the
                // MINI_KIND size. Older versions use the legacy thumbnail lookup keyed by the
                // parsed id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //android 11
                    Size size = MediaStore.Images.Thumbnails.getKindSize(kind);
                    bitmap = context.getContentResolver().loadThumbnail(Uri.parse(uri), size, null);
                } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
                }
            } else {
                // A frame taken from the video itself is tried first. Any exception here is
                // swallowed so that the MediaStore fallback below still runs.
                try {
                    List<String> attributeList = new ArrayList<>(1);
                    attributeList.add("COVER");
                    HashMap<String, Object> metadata = new HashMap<>(1);
                    fillVideoMetadata(context, metadata, Uri.parse(uri), attributeList);
                    bitmap = (Bitmap) metadata.get("cover");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    final int kind = MediaStore.Video.Thumbnails.MINI_KIND;
                    // The fallback only covers content URIs; for any other scheme the bitmap stays
                    // null and the method returns null.
                    if (uri.startsWith("content")) {
                        Uri imageUri = Uri.parse(uri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//android 11
                            Size size = MediaStore.Video.Thumbnails.getKindSize(kind);
                            bitmap = context.getContentResolver().loadThumbnail(imageUri, size, null);
                        } else {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
                        }
                    }
                }
            }
            Log.d(NAS_TAG, "getThumbnail uri:" + uri + "--image:" + isImage + "--bitmap:" + bitmap);
        } catch (IOException e) {
            Log.e(NAS_TAG, "get video thumbnail error:" + e.getMessage());
        }

        if (bitmap != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 100. The bitmap is recycled once it is compressed, so it cannot
                // be drawn again; the returned array is the only copy kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] imageData = byteArrayOutputStream.toByteArray();
                bitmap.recycle(); // 释放位图资源
                byteArrayOutputStream.close();
                return imageData;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(NAS_TAG, "getThumbnail Exception:" + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static long getCurrentUtcTime() {//当前utc时间，包括时分秒
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return calendar.getTimeInMillis();
    }

    public static long convertToUtcTime(long dateTaken) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the digest as 64 lowercase hex characters. The input must not be null.
     */
    public static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(input.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // toHexString drops the leading zero, so a byte 0x0a yields "a" and is padded to
                // "0a", keeping two characters per byte.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup or the encoding are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static String getAICapabilities() {
        return AI_CAPABILITIES;
    }

    /**
     * Input is a comma-separated list of English subclass names and the output is their indices in
     * the same order. "flower,cards" gives "1,12". A name not in the table keeps its empty slot,
     * so "flower,foo" gives "1,". Matching is exact and case-sensitive, and null input throws.
     */
    public static String findSubIndexBySubClassName(String subClassNames) {
        Log.d(NAS_TAG, "findSubIndexBySubClassName:" + subClassNames);
        String[] search = subClassNames.split(",");

        String[] result = new String[search.length];
        Arrays.fill(result, "");
        JSONObject jsonObject = JSON.parseObject(AI_CAPABILITIES);
        JSONArray subclassList = jsonObject.getJSONArray("SubclassList");
        for (int i = 0; i < search.length; i++) {
            for (int j = 0; j < subclassList.size(); j++) {
                JSONObject subclass = subclassList.getJSONObject(j);
                // The break keeps the first match, so each input slot is written at most once.
                if (subclass.getString("SubclassEnName").equals(search[i])) {
                    result[i] = subclass.getString("SubclassIndex");
                    break;
                }
            }
        }

        String join = String.join(",", result);
        Log.d(NAS_TAG, "findSubIndexBySubClassName end:" + join);
        return join;
    }

    /**
     * Returns {latitude, longitude}, or null when ACCESS_MEDIA_LOCATION is not granted or the
     * stream or EXIF read fails.
     */
    public static float[] getLatLong(Context context, Uri httpUri) {
        float[] latLong = null;
        if (hasPermission(context, "android.permission.ACCESS_MEDIA_LOCATION")) {
            try (InputStream inputStream = context.getContentResolver().openInputStream(httpUri)) {
                ExifInterface exif = new ExifInterface(inputStream);
                latLong = new float[2];
                // The boolean result is not checked, so a file without GPS tags returns the array
                // still holding {0.0, 0.0}.
                exif.getLatLong(latLong);
                Log.e(NAS_TAG, "getLatLong--l0:" + latLong[0] + "--l1:" + latLong[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(NAS_TAG, "getLatLong:" + ex.getMessage());
                latLong = null;
            }
        } else {
            Log.e(NAS_TAG, "getLatLong no ACCESS_MEDIA_LOCATION");
        }
        return latLong;
    }

    /**
     * Divides by 1024 and keeps two decimals: "2048" gives "2.00" and "1536" gives "1.50". Null or
     * non-numeric input gives "Invalid input". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    public static String bytesToKB(String size) {
        try {
            long sizeInBytes = Long.parseLong(size);
            double sizeInKB = sizeInBytes / 1024.0;
            return String.format("%.2f", sizeInKB);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "Invalid input";
        }
    }

    public static String getAlbumFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // For "/storage/DCIM/Camera/a.jpg" the parts are "", "storage", "DCIM", "Camera" and
        // "a.jpg", so the parent folder "Camera" is returned. "a.jpg" alone has one part and
        // returns "". split drops trailing empty parts, so "a/b/" returns "a".
        String[] array = path.split("/");
        if (array.length < 2) {
            return "";
        }
        return array[array.length - 2];
    }

    public static String removeLeadingDigits(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        int index = 0;
        // Stops at the first non-digit: "2024photo" gives "photo", and an all-digit string gives
        // "". Character.isDigit also accepts non-ASCII digits.
        while (index < text.length() && Character.isDigit(text.charAt(index))) {
            index++;
        }
        return text.substring(index);
    }

    public static String getFileNameWithoutSuffix(String fp) {
        if (fp == null || fp.isEmpty()) {
            return "";
        }
        // The search covers the whole path, so "a/b.tar.gz" gives "a/b.tar" and only the last
        // suffix is removed.
        int lastDotIndex = fp.lastIndexOf('.');
        if (lastDotIndex == -1) {
            // 没有找到 '.'，则文件路径中没有文件名后缀
            return fp;
        } else {
            // 截取 '.' 之前的部分，即文件路径中文件名的部分
            return fp.substring(0, lastDotIndex);
        }
    }

    /**
     * Mutates and returns the same data object. shootingTime is filled only when empty, and
     * videoTime only for videos whose value is empty or not positive. The location is overwritten
     * whenever a position can be read.
     */
    public static TransferData getMediaInfo(Context context, Uri uri, TransferData data, boolean isVideo) {
        Log.d(NAS_TAG, "getMediaInfo:" + uri + "--data:" + data + "--isVideo:" + isVideo);
        String[] pf = {MediaStore.Images.Media.DATE_TAKEN};
        // Column order matters: index 0 is always DATE_TAKEN and, for videos, index 1 is DURATION,
        // read below by position.
        String[] projection = isVideo ? new String[]{MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION} : pf;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // An empty result leaves data untouched. The cursor is closed in finally on every
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                if (TextUtils.isEmpty(data.shootingTime)) {
                    long dateTaken = cursor.getLong(0);
                    data.shootingTime = String.valueOf(convertToUtcTime(dateTaken));
                }
                // An empty videoTime is filled too. A non-numeric one throws here and is swallowed by
                // the catch below, after shootingTime may already have been set.
                if (isVideo && (TextUtils.isEmpty(data.videoTime) || Long.valueOf(data.videoTime) <= 0)) {
                    long videoTime = cursor.getLong(1);
                    data.videoTime = String.valueOf(videoTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Location is decided by the TransferData type rather than isVideo. Without the
        // media-location permission, or when reading fails, shootingLocation keeps its old value.
        if (data.isImageType() || data.isVideoType()) {
            float[] latLong = NasUtils.getLatLong(context, uri);
            if (latLong != null && latLong.length == 2) {
                data.shootingLocation = latLong[0] + "," + latLong[1];
            }
        }
        Log.d(NAS_TAG, "getMediaInfo end" + " videoTime:" + data.videoTime + "--time:" + data.shootingTime + "--data.shootingLocation:" + data.shootingLocation);
        return data;
    }

    public static boolean isLastActivity(String activityName) {
        // Destinations are compared as suffixes of the class names stored on the stack.
        String[] destinations = {"HomeActivity", "RNServiceActivity"};
        String matchingActivity = matchLastActivity(destinations);
        // activityName must not be null. The result is true only when activityName is whichever
        // destination lies nearest the top of the stack.
        boolean res = activityName.equals(matchingActivity);
        Log.d(NAS_TAG, "isLastActivity res:" + res + "--a:" + activityName);
        return res;
    }

    /**
     * Walks the stack from the most recently pushed entry downward and returns the first
     * destination suffix that matches. With the stack [..., "x.HomeActivity",
     * "x.RNServiceActivity", "x.Other"] the result is "RNServiceActivity". Returns null when the
     * stack is empty, no destinations are given or nothing matches.
     */
    public static String matchLastActivity(String[] destinations) {
        Stack<String> activityStack = BaseApp.activityStack;
        Log.d(NAS_TAG, "isLastActivity activityStack: " + activityStack);
        if (activityStack.isEmpty() || destinations == null || destinations.length == 0) {
            return null;
        }
        // Stack keeps its top at the highest index, so counting down visits the newest entries
        // first. For one entry, the destinations are tried in array order.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            String a = activityStack.get(i);
            for (String suffix : destinations) {
                if (a.endsWith(suffix)) {
                    Log.d(NAS_TAG, "isLastActivity res: " + suffix);
                    return suffix;
                }
            }
        }
        return null;
    }

    /**
     * True when the resumed activity's name ends with activityName, or when activityName is the
     * destination nearest the top of the stack. The stack check runs only when the first test is
     * false.
     */
    public static boolean isRNTop(String activityName) {
        return isActivityOnResume(activityName) || isLastActivity(activityName);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when the connectivity service is missing, when ACCESS_NETWORK_STATE is not
     * granted, or when the active network is anything other than Wi-Fi.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null
                && hasPermission(BaseApp.Companion.getInstance(), "android.permission.ACCESS_NETWORK_STATE")) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = true;
            }
            Log.d(NAS_TAG, "isWiFiConnected connect:" + connected);
        }
        return connected;
    }

    public static boolean isActivityOnResume(String activityName) {
        String currentActivityName = BaseApp.currentActivityName;
        logActivityCheck(activityName, currentActivityName, "isActivityOnResume");
        return isActivityNameMatch(activityName, currentActivityName);
    }

    /**
     * A suffix match: "com.x.HomeActivity" matches "HomeActivity", and so does "MyHomeActivity".
     * Either argument being null gives false.
     */
    public static boolean isActivityNameMatch(String left, String right) {
        return left != null && right != null && right.endsWith(left);
    }

    public static void logActivityCheck(String activityName, String currentName, String methodName) {
        Log.d(NAS_TAG, methodName + ": " + activityName + "; " + currentName);
    }

    /**
     * The returned suffix includes the dot: "a/b.jpg" gives ".jpg", and a name without a dot gives
     * "". A null path throws.
     */
    public static String getExtension(String filePath) {
        String fileName;
        int lastDotIndex = filePath.lastIndexOf('.');
        if (lastDotIndex != -1) {
            fileName = filePath.substring(lastDotIndex);
        } else {

            fileName = "";
        }
        return fileName;
    }

    /**
     * "UserFile/xxx" gives "UserFile". A path whose only separator is the first character, such as
     * "/a", also gives "".
     */
    public static String getPathWithoutFileName(String filePath) {//UserFile/xxx
        // 检查路径是否为空或空字符串
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        // 查找最后一个路径分隔符的索引
        int lastSeparatorIndex = filePath.lastIndexOf(File.separator);
        if (lastSeparatorIndex == -1) {
            // 路径中没有分隔符，返回空字符串
            return "";
        } else {
            // 截取从开始到最后一个分隔符之前的路径
            return filePath.substring(0, lastSeparatorIndex);
        }
    }

    /**
     * Fills metadata only for the requested attribute names. The keys written are
     * "playableDuration", "width" and "height", "location", and "cover". A value that cannot be
     * read is left out rather than stored as null. No error is thrown to the caller; failures are
     * logged.
     */
    public static void fillVideoMetadata(Context context, HashMap<String, Object> metadata, Uri imageUri, List<String> attributeList) {
        AssetFileDescriptor videoAsset = null;
        MediaMetadataRetriever retriever = null;

        try {
            //Attempts to open the content URI as an asset.
            videoAsset = context.getContentResolver().openAssetFileDescriptor(imageUri, "r");

            retriever = new MediaMetadataRetriever();

            if (videoAsset != null) {
                //Sets the data source as the asset's FileDescriptor.
                retriever.setDataSource(videoAsset.getFileDescriptor());
                // The duration is stored exactly as the retriever returns it, as a string.
                if (attributeList.contains("DURATION")) {
                    //Retrieves the embedded duration
                    String tmpDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (tmpDuration != null) {
                        //add duration to the map.
                        metadata.put("playableDuration", tmpDuration);
                    }
                }

                if (attributeList.contains("DIMENSION")) {
                    //Retrieves the embedded video width and height, and adds it to the map.
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                    if (width != null && height != null) {
                        metadata.put("width", width);
                        metadata.put("height", height);
                    }
                }

                if (attributeList.contains(MediaMetadataRetriever.METADATA_KEY_LOCATION)) {
                    String tmpLocation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);

                    if (tmpLocation != null) {
                        //Splits the latitude, longitude. From ie: "+47.0000+008.3563/".
                        String cleanedLocation = tmpLocation.replace("/", "");
                        // Splitting "+47.0000+008.3563" on '+' or '-' gives "", "47.0000" and
                        // "008.3563". The empty first part is why at least three parts are
                        // required.
                        String slittedLocation[] = cleanedLocation.split("[+]|[-]");

                        //If on this list, we will have a valid lat and lng location.
                        if (slittedLocation.length > 2) {
                            HashMap<String, String> location = new HashMap<>();
                            // The sign characters are found from the part lengths. Here the
                            // latitude sign is at index 0 and the longitude sign at 0 + 1 + 7 = 8.
                            // Both are '+', so the values are "47.0000" and "008.3563", and a '-'
                            // would be put back in front of the number.
                            int latSignIndex = slittedLocation[0].length();
                            int lngSignIndex = latSignIndex + 1 + slittedLocation[1].length();
                            location.put("latitude", (cleanedLocation.charAt(latSignIndex) == '-' ? "-" : "") + slittedLocation[1]);
                            location.put("longitude", (cleanedLocation.charAt(lngSignIndex) == '-' ? "-" : "") + slittedLocation[2]);
                            metadata.put("location", location);
                        }
                    }
                }

                if (attributeList.contains("COVER")) {
                    // A negative time is passed, so no particular timestamp is requested.
                    // getThumbnail reads the resulting bitmap from the "cover" key.
                    Bitmap bitmap = retriever.getFrameAtTime(-1);

                    if (bitmap != null) {
                        metadata.put("cover", bitmap);
                    }
                }
            }

        } catch (Throwable e) {
            // Throwable is caught, so even errors from the retriever end here with a warning and
            // leave metadata partly filled.
            Log.w(NAS_TAG, "get video location error, " + imageUri + "," + e);
        } finally {
            // The retriever is released before the asset is closed. Each release has its own try,
            // so a failure in one still lets the other run.
            if (retriever != null) {
                try {
                    //Releases the resources used by the MediaMetadataRetriever. After calling this method, this instance can no longer be used.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (videoAsset != null) {
                try {
                    //Closes this stream and releases any system resources
                    videoAsset.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
