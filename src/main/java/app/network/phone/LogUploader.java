/*
 * Packs the current log text into a zip, writes it under the data directory and uploads its bytes
 * to the log upload URL. It then deletes the local zip and counts the upload as successful only on
 * HTTP 200. performUpload runs on the caller's thread, while startAsync runs it on a new thread. A
 * callback set before the run receives the result. ServerConfig.init must already have set the
 * paths and the URL.
 */
package app.network.phone;

import android.content.Context;

import app.speedtest.model.ServerConfig;
import app.util.AppUtil;
import app.util.DateFormatter;
import app.util.DirUtil;
import app.util.FileUtil2;
import app.util.HttpUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUploader {
  public UploadCallback callback = null;
  public Context context;

  /**
   * paramBoolean is not stored or used.
   */
  public LogUploader(Context context, boolean paramBoolean) {
    this.context = context;
  }

  public static boolean runUpload(LogUploader uploader) {
    return uploader.performUpload();
  }

  public class UploadTask implements Runnable {
    UploadTask() {
    }

    @Override
    public void run() {
      // Exceptions are logged and swallowed, so the background thread ends without propagating
      // them.
      try {
        LogUploader.runUpload(LogUploader.this);
        return;
      } catch (Exception exception) {
        Logger.logException("LogUploader", exception);
        return;
      }
    }
  }

  public void startAsync() {
    (new Thread(new UploadTask())).start();
  }

  public final boolean performUpload() {
    // Maps each zip entry name to its text; only the log file is added.
    HashMap hashMap = new HashMap();
    String date = DateFormatter.getDate();
    String time = DateFormatter.getTime();
    String logText = FileUtil2.readText(ServerConfig.logFilePath);
    hashMap.put(ServerConfig.logFileName, logText);
    // Spaces become hyphens so the model fits in the zip file name.
    String model = PhoneInfo.getInstance(this.context).getDeviceModel().replace(" ", "-");
    String appVersion = AppUtil.getAppVersion(this.context);

    String zipName = model + "_" + PhoneInfo.getInstance(this.context).getUniqueIdOrEmpty() + "_" + date + "_" + time + "_" + appVersion + ".zip";
    if (!DirUtil.exists(ServerConfig.dataDir)) {
      DirUtil.makeDirs(ServerConfig.dataDir);
    }
    // dataDir ends with a slash, so appending the name gives a full path.
    String zipPath = ServerConfig.dataDir + zipName;

    File file = new File(zipPath);
    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file))) {
      for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
        zipOutputStream.putNextEntry(new ZipEntry((String) entry.getKey()));
        zipOutputStream.write(((String) entry.getValue()).getBytes("UTF-8"));
      }
      zipOutputStream.close();
    } catch (Exception exception) {
      Logger.logException("LogUploader", exception);
      // On a zip write failure, nothing is uploaded and the callback is not called.
      return false;
    }
    byte[] buf = FileUtil2.readBytes(zipPath);
    HttpUtil.HttpResponse httpResponse = HttpUtil.uploadFile(ServerConfig.uploadLogUrl, zipName, buf);
    Logger.log("LogUploader", httpResponse.body);
    // The zip is deleted whatever the response was.
    if (file.exists()) {
      file.delete();
    }

    boolean uploadSuccess = false;
    if (httpResponse.responseCode == 200) {
      uploadSuccess = true;
    }
    if (this.callback != null) {
      this.callback.onUploadResult(uploadSuccess);
    }
    return uploadSuccess;
  }

  public static interface UploadCallback {
    public void onUploadResult(boolean success);
  }
}
