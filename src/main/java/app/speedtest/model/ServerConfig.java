/*
 * Global static settings: feature flags, the server base URL, endpoint URLs and app directory
 * paths. init must run before any path or URL is read. It builds the directories under the app's
 * external "appdata" files directory and then calls initUrls. initUrls derives every endpoint from
 * serverBaseUrl, so changing serverBaseUrl later needs another initUrls call.
 */
package app.speedtest.model;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("SdCardPath")
public class ServerConfig {
  public static String globalTag = "globalspeed";
  public static boolean uploadEnabled = false;
  public static boolean logEnabled = false;
  public static boolean debugEnabled = false;
  public static boolean serverChecked = false;
  public static String serverBaseUrl = "https://speedtest.example:8443";
  public static String validServerPath = "/dataServer/valid_server.php";
  public static String mobileMatchListUrl = "";
  public static String configBaseUrl = "";
  public static String configMd5Url = "";
  public static String uploadDataUrl = "";
  public static String uploadLogUrl = "";

  public static String appDir;
  public static String rootDir;
  public static String dataDir;
  public static String logDir;
  public static String logFilePath;
  public static String logFileName;
  public static String tmpDir;

  public static void initUrls()
  {
    mobileMatchListUrl = serverBaseUrl + "/dataServer/mobilematch_list.php";
    configBaseUrl = serverBaseUrl + "/mobileapp/Config/";
    configMd5Url = configBaseUrl + "ConfigMD5.php";
    uploadDataUrl = serverBaseUrl + "/dataServer/upload_data_std.php";
    uploadLogUrl = serverBaseUrl + "/mobileapp/upload_log_std.php";
  }

  public static void init(Context context)
  {
    // Every directory string ends with a slash, so callers append file names directly, as
    // logFilePath does below.
    rootDir = context.getExternalFilesDir("appdata").getAbsolutePath() + "/";
    dataDir = rootDir + "/data/";
    logDir = rootDir + "/log/";
    tmpDir = rootDir + "/tmp/";
    appDir = rootDir;
    logFileName = "speedtest.log";
    logFilePath = logDir + logFileName;

    // The endpoints are rebuilt only here or by a direct initUrls call.
    initUrls();
  }

}
