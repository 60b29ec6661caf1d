/*
 * Static helpers that turn a video token JSON object into a VideoToken, pull play paths, servers
 * and flags out of its URLs, derive session keys through the native library, and load the player's
 * encryption and live-play parameter objects. getVideoToken is the usual first step, and the URL
 * and server helpers then read fields of the resulting token. Several parsers also write into a
 * caller-owned VideoPlayParam or player params object, and they clear that object first when they
 * take one. The synchronized methods share the class lock, so key derivation, token parsing and
 * encryption setup never run at the same time as each other.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.video;

import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.utils.StringUtil;

import ijk.media.player.playparams.QiNiuLivePlayParams;
import ijk.media.player.playparams.VideoESPlayParams;
import ijk.media.player.playparams.VideoEncryptParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.zte.homecare.znative.ZTELib;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频辅助类
 */

public class VideoHelper {
    private static final String TAG = "VideoHelper";

    //region 公共方法
    public static synchronized String bytes2HexString(byte[] bytes) {
        String ret = "";
        for (byte aByte : bytes) {
            String hex = Integer.toHexString(aByte & 0xFF);
            if (hex.length() == 1) {
                ret += "0";
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Returns the raw key bytes from the native library, or null when any input is null or empty
     * or when the native call throws. devId and the trimmed ethMac are upper-cased before the
     * call, and pBuffout is a 16-byte output buffer passed together with its length.
     */
    public static synchronized byte[] getBytesSessionKey(String devId, String ethMac, String sessionKey) {
        Log.d(TAG, "getHexSessionKey: devId = " + devId + ", ethMac = " + ethMac + ", sessionKey = " + mask(sessionKey));
        byte[] bytes = null;
        if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty(ethMac) && !TextUtils.isEmpty(sessionKey)) {
            try {
                byte[] pBuffout = new byte[16];
                bytes = ZTELib.getInstence().getSectetKey(devId.toUpperCase(),
                        StringUtil.trim(ethMac).toUpperCase(), sessionKey, pBuffout, pBuffout.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Uses the same derivation as getBytesSessionKey but returns hex text through bytes2HexString.
     * Here devId is passed as given, and only ethMac is trimmed and upper-cased. If the native
     * call returns null, the NullPointerException from the hex loop is caught and null is
     * returned.
     */
    public static synchronized String getHexSessionKey(String devId, String ethMac, String sessionKey) {
        Log.d(TAG, "getHexSessionKey: devId = " + devId + ", ethMac = " + ethMac + ", sessionKey = " + mask(sessionKey));
        String hexSessionKey = null;
        if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty(ethMac) && !TextUtils.isEmpty(sessionKey)) {
            try {
                byte[] pBuffout = new byte[16];
                byte[] bytes = ZTELib.getInstence().getSectetKey(devId,
                        StringUtil.trim(ethMac).toUpperCase(), sessionKey, pBuffout, pBuffout.length);
                hexSessionKey = bytes2HexString(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hexSessionKey;
    }

    /**
     * Splits reqserver at its first colon, so "host:8080" gives ip "host" and port "8080". An
     * empty value throws. A value without a colon makes substring throw
     * StringIndexOutOfBoundsException, which also reaches the caller.
     */
    public static Map<String, String> getIpAndPort(VideoToken videoToken) throws Exception {
        Map<String, String> map = new HashMap<>();
        String ip = null;
        String port = null;
        String reqserver = videoToken.getReqServer();
        if (TextUtils.isEmpty(reqserver)) {
            throw new Exception("server is absent!");
        }
        int idx = reqserver.indexOf(":");
        ip = reqserver.substring(0, idx);
        port = reqserver.substring(idx + 1);
        Log.d(TAG, "getIpAndPort: ip = " + ip + ", port = " + port);

        map.put("ip", ip);
        map.put("port", port);
        return map;
    }

    public static Map<String, String> getQiNiuVideoUrlParams(VideoToken videoToken) throws Exception {
        Map<String, String> map = new HashMap<>();
        String head = null;
        String secondLastSegment = null;
        String lastSegment = null;

        String streamUrl = videoToken.getStreamUrl();
        JSONArray jsonArray = new JSONArray(streamUrl);
        String url = new JSONObject(jsonArray.getJSONObject(0).toString()).optString("localurl", "");
        if (TextUtils.isEmpty(url)) {
            throw new Exception("localUrl is absent!");
        }
        String[] array = url.split("/");
        head = array[0];
        secondLastSegment = array[array.length - 2];
        lastSegment = array[array.length - 1];
        Log.d(TAG, "getQiNiuVideoUrlParams: head = " + head + ", param1 = " + secondLastSegment + ", param2 = " + lastSegment);

        map.put("head", head);
        map.put("param1", secondLastSegment);
        map.put("param2", lastSegment);
        return map;
    }

    /**
     * Returns the value of the first query pair whose key is exactly "rectype", or null when there
     * is no such pair or the URL does not parse. Pairs that do not split into exactly two parts,
     * such as "a" or "a=b=c", are skipped. A URL with no query makes getQuery return null, and the
     * split then throws NullPointerException to the caller.
     */
    public static String getRecTypeFormVTCPVideoUrl(String videoUrl) {
        String rectype = null;
        try {
            URI uri = new URI(videoUrl);
            String query = uri.getQuery();   // 提取出的参数字符串
            String[] keyValues = query.split("&");
            for (String keyValue : keyValues) {
                String[] split = keyValue.split("=");
                if (split.length == 2) {
                    if (split[0].equals("rectype")) {
                        rectype = split[1];
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return rectype;
    }

    /**
     * Copies each known JSON key into a new VideoToken; a missing key becomes "" for strings and 0
     * for numbers. Some JSON names differ from the setters: "oid" feeds devId, "ts" the start
     * time, "durationts" the duration and "addr" the picture URL. Every field is logged, with the
     * token and key fields passed through mask.
     */
    public static synchronized VideoToken getVideoToken(JSONObject videoTokenJSONObject) {
        VideoToken ret = new VideoToken();
        Log.d(TAG, "=============================== getVideoToken start ===============================");
        ret.setDevId(videoTokenJSONObject.optString("oid", ""));
        Log.d(TAG, "getVideoToken: oid = " + ret.getDevId());
        ret.setVideoType(videoTokenJSONObject.optInt("videoType", 0));
        Log.d(TAG, "getVideoToken: videoType = " + ret.getVideoType());
        ret.setStreamUrl(videoTokenJSONObject.optString("streamUrl", ""));
        Log.d(TAG, "getVideoToken: streamUrl = " + ret.getStreamUrl());
        ret.setToken(videoTokenJSONObject.optString("token", ""));
        Log.d(TAG, "getVideoToken: token = " + mask(ret.getToken()));
        ret.setReqServer(videoTokenJSONObject.optString("reqserver", ""));
        Log.d(TAG, "getVideoToken: reqserver = " + ret.getReqServer());
        ret.setSessionKey(videoTokenJSONObject.optString("sessionkey", ""));
        Log.d(TAG, "getVideoToken: sessionkey = " + mask(ret.getSessionKey()));
        ret.setReqType(videoTokenJSONObject.optInt("reqtype", 0));
        Log.d(TAG, "getVideoToken: reqtype = " + ret.getReqType());
        ret.setEncryptMode(videoTokenJSONObject.optInt("encryptmode", 0));
        Log.d(TAG, "getVideoToken: encryptmode = " + ret.getEncryptMode());
        ret.setEncryptMethod(videoTokenJSONObject.optInt("encryptmethod", 0));
        Log.d(TAG, "getVideoToken: encryptmethod = " + ret.getEncryptMethod());
        ret.setEthMac(videoTokenJSONObject.optString("ethMac", ""));
        Log.d(TAG, "getVideoToken: ethMac = " + ret.getEthMac());
        ret.setVideoUrl(videoTokenJSONObject.optString("videourl", ""));
        Log.d(TAG, "getVideoToken: videourl = " + ret.getVideoUrl());
        ret.setVideoPath(videoTokenJSONObject.optString("path", ""));
        Log.d(TAG, "getVideoToken: path = " + ret.getVideoPath());
        ret.setVideoEncryptMethod(videoTokenJSONObject.optInt("cloud_encryptmethod", 0));
        Log.d(TAG, "getVideoToken: cloud_encryptmethod = " + ret.getVideoEncryptMethod());
        ret.setVideoSessionKey(videoTokenJSONObject.optString("cloud_mediakey", ""));
        Log.d(TAG, "getVideoToken: cloud_mediakey = " + mask(ret.getVideoSessionKey()));
        ret.setVideoKey(videoTokenJSONObject.optString("videoKey", ""));
        Log.d(TAG, "getVideoToken: videoKey = " + mask(ret.getVideoKey()));
        ret.setVideoStartTime(videoTokenJSONObject.optLong("ts", 0));
        Log.d(TAG, "getVideoToken: ts = " + ret.getVideoStartTime());
        ret.setUrlType(videoTokenJSONObject.optString("urlType", ""));
        Log.d(TAG, "getVideoToken: urlType = " + ret.getUrlType());
        ret.setUrlInterface(videoTokenJSONObject.optString("urlInterface", ""));
        Log.d(TAG, "getVideoToken: urlInterface = " + ret.getUrlInterface());
        ret.setDuration(videoTokenJSONObject.optInt("durationts", 0));
        Log.d(TAG, "getVideoToken: durationts = " + ret.getDuration());
        ret.setPicUrl(videoTokenJSONObject.optString("addr", ""));
        Log.d(TAG, "getVideoToken: addr = " + ret.getPicUrl());
        ret.setPicEncryptMethod(videoTokenJSONObject.optInt("vframe_encryptmethod", 0));
        Log.d(TAG, "getVideoToken: vframe_encryptmethod = " + ret.getPicEncryptMethod());
        ret.setPicSessionKey(videoTokenJSONObject.optString("vframe_mediakey", ""));
        Log.d(TAG, "getVideoToken: vframe_mediakey = " + mask(ret.getPicSessionKey()));
        ret.setStream(videoTokenJSONObject.optString("stream", ""));
        Log.d(TAG, "getVideoToken: stream = " + ret.getStream());
        ret.setFps(videoTokenJSONObject.optInt("fps", 0));
        Log.d(TAG, "getVideoToken: fps = " + ret.getFps());
        Log.d(TAG, "=============================== getVideoToken end ===============================");
        return ret;
    }

    /**
     * For reqtype 0, builds the path from the token's localurl; for any other reqtype, it uses
     * videoPath plus the token and takes ip and port from reqserver. The map always holds
     * "playVideoPath", "ip" and "port", but entries that are not reached stay null. That includes
     * ip and port for reqtype 0, and every entry not yet set when an exception is caught here.
     */
    public static Map<String, String> parseTFVideoUrl(VideoToken videoToken, String videoPath) {
        Map<String, String> map = new HashMap<>();
        String playVideoPath = null;
        String ip = null;
        String port = null;
        try {
            int reqtype = videoToken.getReqType();
            String token = videoToken.getToken();
            if (reqtype == 0) {
                String streamUrl = videoToken.getStreamUrl();
                JSONArray jsonArray = new JSONArray(streamUrl);
                String url = new JSONObject(jsonArray.getJSONObject(0).toString()).optString("localurl", "");

                playVideoPath = url.substring(4, url.indexOf(":", 8));
                playVideoPath = "http" + playVideoPath + ":52869/web/tf/" + videoPath;
            } else {
                if (!TextUtils.isEmpty(token)) {
                    // Appends the token as an extra query pair only when one is present, so
                    // "a?b=1" becomes "a?b=1&token=T".
                    playVideoPath = videoPath += "&token=" + token;
                } else {
                    playVideoPath = videoPath;
                }

                // Uses the same first-colon split as getIpAndPort, but here a missing colon is
                // caught by the outer handler.
                String server = videoToken.getReqServer();
                int idx = server.indexOf(":");
                ip = server.substring(0, idx);
                port = server.substring(idx + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "analysisPlayUrl: playVideoPath = " + playVideoPath);
        Log.d(TAG, "analysisPlayUrl: ip = " + ip);
        Log.d(TAG, "analysisPlayUrl: port = " + port);
        map.put("playVideoPath", playVideoPath);
        map.put("ip", ip);
        map.put("port", port);
        return map;
    }

    /**
     * Returns the URL cut just after the crypt value, and sets play type 11 on videoPlayParam when
     * the query has type=1; other keys are ignored. Returns null when there is no crypt pair or
     * the URL does not parse. A non-numeric type throws NumberFormatException to the caller.
     */
    public static String parseVTCPLiveVideoUrl(String videoUrl, VideoPlayParam videoPlayParam) {
        String ret = null;
        try {
            URI uri = new URI(videoUrl);
            String query = uri.getQuery();   // 提取出的参数字符串
            String[] keyValues = query.split("&");
            for (String keyValue : keyValues) {
                String[] split = keyValue.split("=");
                if (split.length == 2) {
                    String key = split[0];
                    String value = split[1];
                    switch (key) {
                        case "crypt":
                            ret = videoUrl.substring(0, videoUrl.indexOf("&crypt=") + "&crypt=".length() + value.length());
                            Log.d(TAG, "parseVTCPLiveVideoUrl: path = " + ret);
                            break;
                        case "type":
                            int type = Integer.parseInt(value);
                            if (type == 1) {
                                videoPlayParam.setVideoPlayType(11);
                            }
                            break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Resets videoESPlayParams and then fills it from the query pairs. The returned play path is
     * the URL before "&rectype=", or null when there is no rectype pair or the URL does not parse.
     * Unknown keys are ignored, and a non-numeric encryptmode throws NumberFormatException to the
     * caller.
     */
    public static String parseVideoESVideoUrl(String videoUrl, VideoPlayParam videoPlayParam,
                                              VideoESPlayParams videoESPlayParams) {
        videoESPlayParams.clearParams();
        String ret = null;
        try {
            URI uri = new URI(videoUrl);
            String query = uri.getQuery();
            String[] keyValues = query.split("&");
            for (String keyValue : keyValues) {
                String[] split = keyValue.split("=");
                if (split.length == 2) {
                    String key = split[0];
                    String value = split[1];
                    switch (key) {
                        case "rectype":
                            ret = videoUrl.substring(0, videoUrl.indexOf("&rectype="));
                            Log.d(TAG, "parseVideoESVideoUrl: path = " + ret);
                            break;
                        case "devId":
                            videoESPlayParams.setDevId(value);
                            Log.d(TAG, "parseVideoESVideoUrl: devId = " + videoESPlayParams.getDevId());
                            break;
                        case "ethMac":
                            videoESPlayParams.setEthMac(value);
                            Log.d(TAG, "parseVideoESVideoUrl: ethMac = " + videoESPlayParams.getEthMac());
                            break;
                        case "sessionkey":
                            videoESPlayParams.setSessionKey(value);
                            Log.d(TAG, "parseVideoESVideoUrl: sessionkey = " + mask(videoESPlayParams.getSessionKey()));
                            break;
                        case "encryptmode":
                            videoESPlayParams.setEncryptMode(Integer.parseInt(value));
                            Log.d(TAG, "parseVideoESVideoUrl: encryptmode = " + videoESPlayParams.getEncryptMode());
                            break;
                        case "isTimeAxisPlay":
                            boolean isTimeAxisPlay = Boolean.parseBoolean(value);
                            Log.d(TAG, "parseVideoESVideoUrl: isTimeAxisPlay = " + isTimeAxisPlay);
                            if (isTimeAxisPlay) {
                                videoPlayParam.setVideoPlayType(57);
                                Pattern pattern = Pattern.compile("(\\w+\\/){3}\\w+\\.mp4(?=\\?|$)");
                                Matcher matcher = pattern.matcher(videoUrl);
                                if (matcher.find()) {
                                    String videoName = matcher.group(0);
                                    Log.d(TAG, "parseVideoESVideoUrl: videoName = " + videoName);
                                    videoESPlayParams.setVideoName(videoName);
                                }
                            }
                            break;
                        case "isSupportAsyncRTSP":
                            boolean isSupportAsyncRTSP = Boolean.parseBoolean(value);
                            Log.d(TAG, "parseVideoESVideoUrl: isSupportAsyncRTSP = " + isSupportAsyncRTSP);
                            videoESPlayParams.setSupportAsyncRTSP(isSupportAsyncRTSP);
                            break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Resets the params object, then copies "oid", "transport", "playcmd" and "options" into it,
     * using "" for any missing key. Unlike the key helpers, it takes no lock.
     */
    public static void setQiNiuLivePlayParams(JSONObject qiniuTokenJSONObject, QiNiuLivePlayParams qiNiuLivePlayParams) {
        qiNiuLivePlayParams.clearParams();
        Log.d(TAG, "======================== setQiNiuLivePlayParams start ========================");
        qiNiuLivePlayParams.setDevId(qiniuTokenJSONObject.optString("oid", ""));
        Log.d(TAG, "setQiNiuLivePlayParams: oid = " + qiNiuLivePlayParams.getDevId());
        qiNiuLivePlayParams.setTransport(qiniuTokenJSONObject.optString("transport", ""));
        Log.d(TAG, "setQiNiuLivePlayParams: transport = " + qiNiuLivePlayParams.getTransport());
        qiNiuLivePlayParams.setPlayCmd(qiniuTokenJSONObject.optString("playcmd", ""));
        Log.d(TAG, "setQiNiuLivePlayParams: playcmd = " + qiNiuLivePlayParams.getPlayCmd());
        qiNiuLivePlayParams.setOptions(qiniuTokenJSONObject.optString("options", ""));
        Log.d(TAG, "setQiNiuLivePlayParams: options = " + qiNiuLivePlayParams.getOptions());
        Log.d(TAG, "========================= setQiNiuLivePlayParams end =========================");
    }

    /**
     * Mode 0 disables encryption and blanks both keys. Modes 1 and 2 use secondSessionKey as the
     * session key. Mode 3 uses firstSessionKey as the session key and secondSessionKey as the data
     * key. Any other non-zero mode enables encryption and records the mode, but sets no key after
     * clearParams.
     */
    public static synchronized void videoEncryption(String firstSessionKey, String secondSessionKey, int encryptMode,
                                                    VideoEncryptParams videoEncryptParams) {
        videoEncryptParams.clearParams();

        Log.d(TAG, "videoEncryption: encryptMode = " + encryptMode);
        if (encryptMode != 0) {
            videoEncryptParams.setEncryptEnabled(true);
            videoEncryptParams.setEncryptMode(encryptMode);
            if (encryptMode == 1) {
                videoEncryptParams.setSessionKey(secondSessionKey);
            } else if (encryptMode == 2) {
                videoEncryptParams.setSessionKey(secondSessionKey);
            } else if (encryptMode == 3) {
                videoEncryptParams.setSessionKey(firstSessionKey);
                videoEncryptParams.setDataSessionKey(secondSessionKey);
            }
        } else {
            videoEncryptParams.setEncryptEnabled(false);
            videoEncryptParams.setEncryptMode(encryptMode);
            videoEncryptParams.setSessionKey("");
            videoEncryptParams.setDataSessionKey("");
        }
    }

    /**
     * Decides by URL text alone, unlike the VideoPlayParam checks, which use the numeric play
     * type. A null url throws NullPointerException.
     */
    public static boolean isAlarmVideo(String url) {
        return url.contains("clips.example");
    }

    /**
     * Same text-only test as isAlarmVideo: only the "file:" prefix counts, and a null url throws
     * NullPointerException.
     */
    public static boolean isLocalShortVideo(String url) {
        return url.startsWith("file:");
    }
    //endregion 公共方法

    //region 私有方法
    // 日志中隐藏密钥类的值
    private static String mask(String value) {
        // Null or empty input is returned as it is, so logs still show that a key is missing; any
        // other value prints as "***".
        return TextUtils.isEmpty(value) ? value : "***";
    }
    //endregion 私有方法
}
