package com.talletia.homegatewaycamera.ijk.widget.media;

import android.util.Log;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Streamer extends StreamServer {
    public static int PORT = 7871;
    public static Streamer sInstance;
    /**
     * Built from PORT when the class loads and rebuilt by setPort.
     */
    public static String URL = "http://127.0.0.1:" + PORT;
    /**
     * (?i) makes the extension test case-insensitive, so "clip.MP4" matches while "clip.mp4.txt"
     * does not.
     */
    public static Pattern MEDIA_PATTERN = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$");

    public File mSrc;
    public List<File> extras;

    public Streamer(int port) throws IOException {
        // The server is given the port and the current directory ".".
        super(port, new java.io.File("."));
    }

    /**
     * Returns null when the server cannot be created, because the IOException is only printed.
     */
    public static Streamer getInstance() {
        if (sInstance == null) {
            try {
                sInstance = new Streamer(PORT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sInstance;
    }

    public static void clearInstance() {
        sInstance = null;
    }

    public static void setPort(int port) {
        PORT = port;
        URL = "http://127.0.0.1:" + PORT;
        sInstance = null;
    }

    /**
     * The main file and extra files replace any earlier set; serve reads both on each request.
     */
    public void setStreamSrc(File src, List<File> extras) {
        mSrc = src;
        this.extras = extras;
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response res = null;
        long startFrom = 0;
        long endAt = -1;

        try {
            // "/videos/a.mp4" gives "a.mp4"; only the file name is compared, so folders are
            // ignored.
            String name = getNameFromPath(uri);
            File source = null;
            if (mSrc != null && extractFileName(mSrc.getUncPath()).equals(name)) {
                source = mSrc;
            } else if (null != extras) {
                for (File f : extras) {
                    if (null != f && extractFileName(f.getUncPath()).equals(name)) {
                        source = f;
                        break;
                    }
                }

            }
            // A null name from a short uri also ends here, because equals(null) is false.
            if (source == null) {
                return new Response("404 Not Found", "text/plain", null);
            } else {
                String range = header.getProperty("range");
                // "bytes=100-199" gives startFrom 100 and endAt 199, while "bytes=100-" leaves
                // endAt at -1.
                if (null != range && range.startsWith("bytes=")) {
                    range = range.substring(6);
                    int minus = range.indexOf('-');
                    if (minus >= 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            if (minus + 1 < range.length()) {
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                StreamSource src = new StreamSource(source);
                long len = src.length();
                if (null != range) {
                    // With len 1000, a start of 1000 or more is answered with 416 and the total
                    // size.
                    if (startFrom >= len) {
                        res = new Response("416 Requested Range Not Satisfiable", "text/plain", null);
                        res.addHeader("Content-Range", "bytes */" + len);
                    } else {
                        // With len 1000, "bytes=900-2000" clamps endAt to 999, so Content-Length
                        // is 100.
                        if (endAt < 0 || endAt >= len) {
                            endAt = len - 1;
                        }

                        // Must come before the response reads the source, so open skips to
                        // startFrom.
                        src.moveTo(startFrom);
                        res = new Response("206 Partial Content", src.getMimeType(), src);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + len);
                        res.addHeader("Content-Length", String.valueOf(endAt - startFrom + 1));
                    }
                } else {
                    src.reset();
                    res = new Response("200 OK", src.getMimeType(), src);
                    res.addHeader("Content-Length", String.valueOf(len));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // IOExceptions become 403; any other exception is logged and res stays null, so null
            // is returned.
            res = new Response("403 Forbidden", "text/plain", null);
        } catch (Exception e) {
            Log.e("Streamer", "StreamSource fail", e);
        }

        if (res != null) {
            // Every response except null advertises byte ranges, including 404 and 416.
            res.addHeader("Accept-Ranges", "bytes");
        }

        return res;
    }

    public static boolean isStreamMedia(File file) {
        Matcher matcher = MEDIA_PATTERN.matcher(extractFileName(file.getUncPath()));
        return matcher.matches();
    }

    public static String getNameFromPath(String path) {
        // Paths shorter than two characters, such as "/", give null.
        if (path != null && path.length() >= 2) {
            int index = path.lastIndexOf('/');
            return index == -1 ? path : path.substring(index + 1);
        } else {
            return null;
        }
    }

    public static String extractFileName(String path) {
        if (path != null && !path.isEmpty()) {
            // Splits on both / and \, so "\\server\share\a.mp4" gives "a.mp4"; a trailing
            // separator is dropped by split.
            String[] chars = path.split("[/\\\\]");
            return chars[chars.length - 1];
        } else {
            return null;
        }
    }
}
