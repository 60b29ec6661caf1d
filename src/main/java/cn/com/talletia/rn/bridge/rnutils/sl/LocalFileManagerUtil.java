/*
 * Lists, shares and deletes the photos and videos kept under an account's album folder, using
 * MediaStore queries for listing and MediaScannerConnection plus ContentResolver for deletion. The
 * picture, video and file listings narrow rows with a LIKE prefix on the file path, then recheck
 * each row with isPathValid and an existence test before building a LocalMediaBean. The two
 * deleteLocalFiles overloads split a comma-separated path string. On newer Android versions they
 * scan each file to get its content URI, then block on the shared latch until deleteAttempt,
 * deleteInScannedDelete or the activity-result listener counts it down. The fields latch,
 * deletedCount and deleteUri are reassigned per call or per file, and the loop waits on each file
 * before it moves to the next.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.com.talletia.rn.bridge.rnutils.sl.local.LocalMediaBean;
import cn.com.talletia.rn.bridge.rnview.sl.CameraConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本地文件管理类
 */
public class LocalFileManagerUtil {
  private static final String TAG = "LocalFileManagerUtil";
  //删除本地文件回调code
  private static final int DELETE_LOCAL_FILE_CODE = 144202;
  //本地图片类型
  private static final int LOCAL_TYPE_PIC = 0;
  //本地视频类型
  private static final int L0CAL_TYPE_VIDEO = 1;
  /**
   * Number of files removed during one call of the ReactContext overload of deleteLocalFiles. It
   * is reset at the start of that call and incremented by deleteAttempt and by the result
   * listener, and it decides whether the callback gets 1 or 0.
   */
  private volatile AtomicInteger deletedCount;
  /**
   * One-shot gate recreated for every file in both delete overloads. The deleting loop awaits it,
   * and deleteAttempt, deleteInScannedDelete or the result listener releases it, so a path that
   * never counts it down leaves the loop waiting.
   */
  private volatile CountDownLatch latch;
  //全部文件无法删除
  private static final int CAN_NOT_DELETE_ALL_FILLS = 1;
  //部分文件无法删除
  private static final int CAN_NOT_DELETE_PARTIAL_FILLS = 2;
  //所选文件已被删除
  private static final int SELECTED_FILLS_IS_DELETED = 3;

  /**
   * Set only by the one-argument constructor. getLocalPictures, getLocalVideos and the result
   * listener read this field, while the other public methods take their own Context or Activity.
   */
  private Context context;

  /**
   * Leaves context null. In that case the result listener skips its ContentResolver delete, and
   * getLocalPictures and getLocalVideos fall into their catch-all and return an empty list.
   */
  public LocalFileManagerUtil() {
  }

  public LocalFileManagerUtil(Context context) {
    this.context = context;
  }


  /**
   * 删除本地文件回调监听器
   */
  private final ActivityEventListener deleteLocalFilesEventListener = new BaseActivityEventListener() {
    // Receives the outcome of the system consent dialog that deleteAttempt opens with
    // DELETE_LOCAL_FILE_CODE. Results with any other request code are ignored.
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if (requestCode == DELETE_LOCAL_FILE_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          Log.d(TAG, "deleteLocalFilesEventListener: ok");
          // After the user approves, the same URI that first raised RecoverableSecurityException
          // is deleted again through the resolver, this time with permission. The file is counted
          // without checking the returned row count.
          if (context != null) {
            context.getContentResolver().delete(deleteUri, null, null);
          }
          if (deletedCount != null) {
            deletedCount.getAndIncrement();
          }
        }
        // Counts down for every result with this request code, including a cancelled dialog, so
        // the loop blocked in deleteLocalFiles resumes either way.
        if (latch != null) {
          latch.countDown();
        }
      }
    }
  };

  /**
   * 需要删除的文件的uri
   */
  private volatile Uri deleteUri;

  /**
   * 获取分享文件的Uri
   *
   * @param activity 上下文
   * @param filePath 需要分享的文件的path
   * @return 分享文件的Uri
   */
  private Uri getFileUri(final Activity activity, String filePath) {
    File file = new File(filePath);
    Uri fileUri = null;
    // From Android N a content URI from FileProvider is used, so the authority packageName +
    // ".fileprovider" has to match a provider declared in the manifest. FileProvider throws
    // IllegalArgumentException for a path outside that provider's configured roots.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    } else {
      fileUri = Uri.fromFile(file);
    }
    return fileUri;
  }

  /**
   * 文件path是否有效
   *
   * @param desensitizationPath 市民卡脱敏号
   * @param path                查询的文件path
   * @return true有效，false无效
   */
  private boolean isPathValid(String desensitizationPath, String path) {
    // Stays false when either argument is empty or canonicalisation throws, so such paths are
    // rejected.
    boolean isValid = false;
    if (!TextUtils.isEmpty(desensitizationPath) && !TextUtils.isEmpty(path)) {
      try {
        // Canonical forms resolve "..", "." and symbolic links before comparison. For example,
        // "album/../other/x.jpg" becomes ".../other/x.jpg" and fails the prefix test.
        String canonicalPath = new File(path).getCanonicalPath();
        String albumPath = new File(FileUtil.getAlbumPath(desensitizationPath)).getCanonicalPath();
        // The trailing separator keeps a sibling folder from matching. Without it,
        // "/data/album2/x.jpg" would start with "/data/album".
        if (!albumPath.endsWith(File.separator)) {
          albumPath = albumPath + File.separator;
        }
        // The prefix test ignores case, so "/Data/Album/x.jpg" is accepted for album path
        // "/data/album/".
        isValid = canonicalPath.toLowerCase().startsWith(albumPath.toLowerCase());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Log.d(TAG, "isPathValid: path = " + path + ", isValid = " + isValid);
    return isValid;
  }


  /**
   * 删除本地文件
   *
   * @param reactContext       上下文
   * @param filePaths          要删除的filePaths
   * @param currentActivity    当前Activity
   * @param successErrorCallback 删除回调函数
   */
  public void deleteLocalFiles(ReactContext reactContext, String filePaths, final Activity currentActivity,
                               final Callback successErrorCallback) {
    // Returns without invoking the callback when there is no React context.
    if (reactContext == null) {
      return;
    }

    // The listener is attached only on Q and above, because only that branch can end in a consent
    // dialog. It is detached again after the loop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      reactContext.addActivityEventListener(deleteLocalFilesEventListener);
    }

    Context applicationContext = reactContext.getApplicationContext();
    ContentResolver contentResolver = applicationContext.getContentResolver();
    // "a.jpg,b.mp4" yields two paths. A path that itself contains a comma would be split into
    // parts that do not exist, and those parts are skipped.
    String[] split = filePaths.split(",");
    deletedCount = new AtomicInteger();
    for (String filePath : split) {
      File file = new File(filePath);
      // Missing files are skipped and not counted.
      if (!file.exists()) {
        Log.d(TAG, "deleteLocalFiles: " + filePath + " is not exists");
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The latch is created before the scan starts, so the scan callback and the listener count
        // down the latch for this file and no other.
        latch = new CountDownLatch(1);
        MediaScannerConnection.scanFile(applicationContext, new String[]{filePath}, null,
            new ScopedDeleteScanCallback(this, contentResolver, filePath, file, applicationContext, currentActivity));
        try {
          // Blocks the calling thread until the file's deletion attempt or consent result arrives.
          // On interruption the trace is printed and the loop continues with the next path.
          latch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else {  //android10以下
        // Below Q the file is removed directly. The later scan lets the media store drop its entry
        // for the deleted path.
        boolean isDeleted = file.delete();
        if (isDeleted) {
          Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
          //刷新相册
          MediaScannerConnection.scanFile(applicationContext, new String[]{filePath}, null,
              (path, uri) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
          deletedCount.getAndIncrement();
        }
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      reactContext.removeActivityEventListener(deleteLocalFilesEventListener);
    }

    Log.d(TAG, "deleteLocalFiles: deletedCount = " + deletedCount.get());
    // Reports 1 when at least one file was removed and 0 otherwise. For three paths with one
    // deletion the callback gets 1. The callback is invoked without a null check, so it must be
    // supplied.
    if (deletedCount.get() > 0) {
      successErrorCallback.invoke(1);
    } else {
      successErrorCallback.invoke(0);
    }
  }

  /**
   * 获取本地图片
   * @param desensitizationPath 市民卡脱敏号
   * @return 本地图片列表
   */
  @SuppressLint("Range")
  public List<LocalMediaBean> getLocalPictures(String desensitizationPath) {
    //根据账号脱敏获取图片存放路径
    String path = FileUtil.getDICPath(desensitizationPath) + File.separator;
    Log.d(TAG, "getLocalPictures: path = " + path);
    List<LocalMediaBean> list = new ArrayList<>();
    // The album folder with a trailing separator. It is used as a LIKE prefix, so rows in
    // subfolders also match, and isPathValid rechecks each one.
    String filePath = CameraConstant.BASE_PATH + path;
    //如果文件不存在，直接返回
    if (!new File(filePath).exists()) {
      Log.d(TAG, "getLocalPictures: file not exists");
      return list;
    }
    String[] projection = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED
    };
    // Asks only for rows whose DATA starts with the folder, newest first. In LIKE, "_" and "%"
    // inside the path act as wildcards, and the per-row check below filters out those extra
    // matches.
    try (Cursor cursor = context.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        MediaStore.Images.Media.DATA + " like ?",
        new String[]{filePath + "%"},
        MediaStore.Images.Media.DATE_MODIFIED + " desc")) {
      // A null cursor leaves the list empty.
      if (cursor != null) {
        Log.d(TAG, "the num of pics = " + cursor.getCount());
        while (cursor.moveToNext()) {
          String picPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
          //需要对path鉴权校验
          if (!isPathValid(desensitizationPath, picPath) || !new File(picPath).exists()) {
            continue;
          }
          // The MediaStore _ID is stored as the bean's index.
          int index = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
          long picSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
          // Stored as read from the column, which MediaStore keeps in seconds. queryLocalFiles
          // instead uses File.lastModified in milliseconds.
          long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));

          Log.d(TAG, "=============================== getLocalPictures start ===============================");
          Log.d(TAG, "getLocalPictures: index = " + index);
          Log.d(TAG, "getLocalPictures: picSize = " + picSize);
          Log.d(TAG, "getLocalPictures: time = " + time);
          Log.d(TAG, "getLocalPictures: picPath = " + picPath);
          Log.d(TAG, "================================ getLocalPictures end ================================");

          LocalMediaBean bean = new LocalMediaBean();
          bean.setType(LOCAL_TYPE_PIC);
          bean.setIndex(index);
          bean.setSize(picSize);
          bean.setTime(time);
          bean.setPath(picPath);
          list.add(bean);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * 获取手机本地视频
   * @param desensitizationPath 市民卡脱敏号
   * @return 本地视频列表
   */
  @SuppressLint("Range")
  public List<LocalMediaBean> getLocalVideos(String desensitizationPath) {
    //根据账号脱敏获取图片存放路径
    String path = FileUtil.getDICPath(desensitizationPath) + File.separator;
    Log.d(TAG, "getLocalVideos: path = " + path);
    List<LocalMediaBean> list = new ArrayList<>();
    // Built the same way as in getLocalPictures. Videos go through the same prefix query, path
    // check and existence check.
    String filePath = CameraConstant.BASE_PATH + path;
    //如果文件不存在，直接返回
    if (!new File(filePath).exists()) {
      Log.d(TAG, "getLocalVideos: file not exists");
      return list;
    }
    String[] projection = new String[]{
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DATE_MODIFIED
    };
    try (Cursor cursor = context.getContentResolver().query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        MediaStore.Video.Media.DATA + " like ?",
        new String[]{filePath + "%"},
        MediaStore.Video.Media.DATE_MODIFIED + " desc")) {
      if (cursor != null) {
        Log.d(TAG, "the num of videos = " + cursor.getCount());
        while (cursor.moveToNext()) {
          String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
          //需要对path鉴权校验
          if (!isPathValid(desensitizationPath, videoPath) || !new File(videoPath).exists()) {
            continue;
          }
          // Read from the DATA column, so the cover path equals the video path.
          String surfacePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
          int index = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
          // Read as int and widened to long.
          long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
          long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
          // Rows that report a size of zero are left out.
          if (size == 0) {  //过滤空文件
            continue;
          }
          long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));

          Log.d(TAG, "=============================== getLocalVideos start ===============================");
          Log.d(TAG, "getLocalVideos: index = " + index);
          Log.d(TAG, "getLocalVideos: duration = " + duration);
          Log.d(TAG, "getLocalVideos: videoSize = " + size);
          Log.d(TAG, "getLocalVideos: time = " + time);
          Log.d(TAG, "getLocalVideos: videoPath = " + videoPath);
          Log.d(TAG, "getLocalVideos: thumbnailPath = " + surfacePath);
          Log.d(TAG, "================================ getLocalVideos end ================================");

          LocalMediaBean bean = new LocalMediaBean();
          bean.setType(L0CAL_TYPE_VIDEO);
          bean.setIndex(index);
          bean.setDuration(duration);
          bean.setSize(size);
          bean.setTime(time);
          bean.setPath(videoPath);
          bean.setSurfacePath(surfacePath);
          list.add(bean);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }


  /**
   * 查询所有存在的图片文件的日期
   * @param context 上下文
   * @param desensitizationPath 市民卡脱敏号
   * @return 所有存在的图片文件的日期
   */
  public List<String> queryCalendar(Context context, String desensitizationPath) {
    //根据账号脱敏获取图片存放路径
    String absolutePath = FileUtil.getDICPath(desensitizationPath) + File.separator;
    Log.d(TAG, "queryCalendar: path = " + absolutePath);
    List<String> list = new ArrayList<>();
    // Built from FileUtil.BASE_PATH, while getLocalPictures and getLocalVideos build it from
    // CameraConstant.BASE_PATH.
    String filePath = FileUtil.BASE_PATH + absolutePath;
    Log.d(TAG, "queryCalendar: localFilePath = " + filePath);
    //如果文件不存在，直接返回
    File file = new File(filePath);
    if (!file.exists()) {
      Log.d(TAG, "queryCalendar: file not exists");
      return list;
    }

    // contentUris, projection and selections are parallel arrays. Index 0 queries videos and index
    // 1 queries images.
    Uri[] contentUris = new Uri[]{
        //选择视频
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        //选择图片
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    };
    String[] projection = new String[]{
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DATE_MODIFIED};

    String[] selections = new String[]{
        MediaStore.Video.Media.DATA + " like ?",
        MediaStore.Images.Media.DATA + " like ?"};
    Cursor cursor = null;
    // Each pass opens its own cursor, and the finally block closes it before the next pass.
    for (int i = 0; i < 2; i++) {
      try {
        cursor = context.getContentResolver().query(
            contentUris[i],
            new String[]{projection[i]},
            selections[i],
            new String[]{filePath + "%"},
            null);
        if (cursor != null) {
          // The Video constant names the shared MediaStore date_modified column, so this index
          // lookup also works on the image cursor.
          int dateaddIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
          while (cursor.moveToNext()) {
            // The column holds seconds, so the value is multiplied by 1000 before formatting. The
            // date string is formatted in the device's default time zone.
            long createTime = cursor.getLong(dateaddIndex) * 1000;
            String dateStr = sdf.format(new Date(createTime));
            // Duplicate dates are dropped. Video dates come first, followed by any new image
            // dates, each in cursor order, since no sort order is requested.
            if (!list.contains(dateStr)) {
              list.add(dateStr);
            }
          }
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return list;
  }

  /**
   * 获取本地文件列表
   *
   * @param context             上下文
   * @param desensitizationPath 市民卡脱敏号
   * @param fromDate            起始时间
   * @param toDate              截止时间
   * @param start               起始下标
   * @param end                 终止下标
   * @return 本地文件列表
   */
  @SuppressLint("Range")
  public List<LocalMediaBean> queryLocalFiles(Context context, String desensitizationPath,
                                              long fromDate, long toDate, int start, int end) {
    //根据市民卡脱敏号获取图片存放路径
    String absolutePath = FileUtil.getDICPath(desensitizationPath) + File.separator;
    Log.d(TAG, "queryLocalFiles: path = " + absolutePath);

    List<LocalMediaBean> list = new ArrayList<>();
    String filePath = FileUtil.BASE_PATH + absolutePath;
    Log.d(TAG, "queryLocalFiles: localFilePath = " + filePath);
    //如果文件不存在，直接返回
    File file = new File(filePath);
    if (!file.exists()) {
      Log.d(TAG, "queryLocalFiles: file not exists");
      return list;
    }
    // The Files table holds both images and videos, so one query covers both types.
    Uri localVideoUri = MediaStore.Files.getContentUri("external");
    String[] projection = new String[]{
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.DURATION,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    };
    // fromDate and toDate are compared directly with DATE_MODIFIED, so callers pass seconds. The
    // range is half-open, so a row exactly at toDate is excluded.
    String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        + " or " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") and "
        + MediaStore.Files.FileColumns.DATA + " like ? and "
        + MediaStore.Files.FileColumns.DATE_MODIFIED + " >= ? and "
        + MediaStore.Files.FileColumns.DATE_MODIFIED + " < ?";
    String[] selectionArgs = new String[]{filePath + "%", String.valueOf(fromDate), String.valueOf(toDate)};
    try (Cursor cursor = context.getContentResolver().query(
        localVideoUri,
        projection,
        selection,
        selectionArgs,
        MediaStore.Files.FileColumns.DATE_MODIFIED + " desc")) {
      if (cursor != null) {
        Log.d(TAG, "queryLocalFiles: the num of files = " + cursor.getCount());
        // Counts qualifying rows for the page window [start, end). With start 20 and end 40, the
        // first 20 valid non-empty rows are skipped and at most 20 are kept.
        int number = 0;
        while (cursor.moveToNext()) {
          String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
          File localFile = new File(path);
          //需要对path鉴权校验并跳过已不存在的文件
          if (!isPathValid(desensitizationPath, path) || !localFile.exists()) {
            continue;
          }
          long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
          if (fileSize == 0) {  //过滤空文件
            continue;
          }
          //分页
          if (number < start) {
            number++;
            continue;
          }
          // Stops reading the cursor once the window is full.
          if (number >= end) {
            break;
          }
          int index = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
          int fileType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
          long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION));
          // Uses the file's own modification time in milliseconds, not the cursor column.
          long time = localFile.lastModified();
          Log.d(TAG, "=============================== queryLocalFiles start ===============================");
          Log.d(TAG, "queryLocalFiles: index = " + index);
          Log.d(TAG, "queryLocalFiles: fileType = " + fileType);
          Log.d(TAG, "queryLocalFiles: filePath = " + path);
          Log.d(TAG, "queryLocalFiles: fileSize = " + fileSize);
          Log.d(TAG, "queryLocalFiles: duration = " + duration);
          Log.d(TAG, "queryLocalFiles: time = " + time);
          Log.d(TAG, "================================ queryLocalFiles end ================================");


          LocalMediaBean bean = new LocalMediaBean();
          //图片
          if (fileType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            bean.setIndex(index);
            bean.setType(LOCAL_TYPE_PIC);
            bean.setPath(path);
            bean.setSize(fileSize);
            bean.setTime(time);
            list.add(bean);
          } else {  //视频
            // MediaStore durations are in milliseconds, so 2000 means two seconds. A 1500 ms clip
            // is deleted, and a 2000 ms clip is listed.
            if (duration >= 2000) {  //小于2s的视频过滤掉
              bean.setIndex(index);
              bean.setType(L0CAL_TYPE_VIDEO);
              bean.setPath(path);
              bean.setSurfacePath(path);
              bean.setSize(fileSize);
              bean.setDuration(duration);
              bean.setTime(time);
              list.add(bean);
            } else {  //删除小于2s的视频，不需要刷新
              // Goes through the Context overload with a null callback, which rechecks the path.
              // On Android R and above it blocks on the latch while this cursor is still open. The
              // deleted video does not advance the counter, so a later row can take its place on
              // the page.
              deleteLocalFiles(context, desensitizationPath, path, null);
              continue;
            }
          }
          // Only files added to the list advance the counter.
          number++;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
    return list;
  }

  /**
   * 分享多个文件
   *
   * @param activity  当前上下文
   * @param filePaths 需要分享的文件数据
   */
  public void shareMultipleFiles(final Activity activity, JSONArray filePaths) {
    Log.d(TAG, "shareMultipleFiles");
    ArrayList<Uri> uriList = new ArrayList<>();
    // Each element must carry "url" and "type". Only types 0 and 1 are added, and any other type
    // is dropped.
    for (int i = 0; i < filePaths.size(); i++) {
      JSONObject data = filePaths.getJSONObject(i);
      Uri fileUri = getFileUri(activity, data.getString("url"));  //获取分享文件的uri
      if (null != fileUri) {
        int type = data.getIntValue("type");
        if (type == 0) {
          uriList.add(fileUri);
        } else if (type == 1) {
          uriList.add(fileUri);
        }
      }
    }
    // Nothing is launched when no element qualified.
    if (!uriList.isEmpty()) {
      Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      // Grants the receiving app read access to the FileProvider URIs.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
      //任何格式
      intent.setType("*/*");
      activity.startActivity(Intent.createChooser(intent, "Share"));
    }
  }

  /**
   * 分享单个文件
   *
   * @param activity 当前上下文
   * @param fileData 需要分享的文件数据
   */
  public void shareSingleFile(final Activity activity, JSONObject fileData) {
    Log.d(TAG, "shareSingleFile");

    // The "url" value must be a file path and not null, because it goes straight into new File.
    Uri fileUri = getFileUri(activity, fileData.getString("url"));
    if (null != fileUri) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, fileUri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      int type = fileData.getIntValue("type");
      // Type 0 shares as an image, and any other value shares as a video.
      if (type == 0) {
        intent.setType("image/*");
      } else {
        intent.setType("video/*");
      }
      activity.startActivity(Intent.createChooser(intent, "Share"));
    }
  }


  /**
   * 删除本地文件
   *
   * @param context             上下文
   * @param desensitizationPath 市民卡脱敏号
   * @param filePaths           要删除的filePaths
   * @param successErrorCallback      删除回调函数
   */
  public void deleteLocalFiles(Context context, String desensitizationPath, String filePaths, final Callback successErrorCallback) {
    // Returns without invoking the callback when there is no context.
    if (context == null) {
      return;
    }
    ContentResolver contentResolver = context.getContentResolver();
    String[] split = filePaths.split(",");
    List<Uri> canNotDeleteUris = new ArrayList<>();
    AtomicInteger deleteFileCount = new AtomicInteger();
    AtomicBoolean containsCanNotDelete = new AtomicBoolean(false);
    for (String filePath : split) {
      // Paths outside the account's album are skipped before any existence check, and they count
      // neither as attempted nor as failed.
      if (!isPathValid(desensitizationPath, filePath)) {
        Log.d(TAG, "deleteLocalFiles: " + filePath + " is not in album path");
        continue;
      }
      File file = new File(filePath);
      if (!file.exists()) {
        Log.d(TAG, "deleteLocalFiles: " + filePath + " is not exists");
        continue;
      }
      // Android 11 以上
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        deleteFileCount.getAndIncrement();
        // A new latch is created for each file before the scan begins, for the same reason as in
        // the ReactContext overload.
        latch = new CountDownLatch(1);
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
            new ScanDeleteCallback(this, contentResolver, filePath, file, context,
                desensitizationPath, canNotDeleteUris, containsCanNotDelete));

        try {
          // Waits until deleteInScannedDelete releases the latch for this file.
          latch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else {
        //android11以下
        boolean isDeleted = file.delete();
        if (isDeleted) {
          Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
          //刷新相册
          MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
              (path, uri) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
        }
        //video需要删除视频获取截帧的封面图
        if (!FileUtil.isImageFile(filePath)) {
          VideoCoverLoadUtil videoCoverLoadUtil = VideoCoverLoadUtil.getInstance();
          if (null != videoCoverLoadUtil) {
            videoCoverLoadUtil.getManager().deleteCover(context, desensitizationPath, "local", filePath);
          }
        }
      }
    }
    if (null != successErrorCallback) {
      // Reports 1 when every attempted file was refused and 2 when only some were. For example, 3
      // of 3 refused gives 1 and 1 of 3 gives 2. Otherwise it reports 3, and below R this method
      // adds nothing to either count, so the result is 3.
      if (canNotDeleteUris.size() != 0 && canNotDeleteUris.size() == deleteFileCount.get()) {
        successErrorCallback.invoke(CAN_NOT_DELETE_ALL_FILLS);
        //部分文件删除失败
      } else if (containsCanNotDelete.get()) {
        successErrorCallback.invoke(CAN_NOT_DELETE_PARTIAL_FILLS);
      } else successErrorCallback.invoke(SELECTED_FILLS_IS_DELETED);
    }
  }

  /**
   * 扫描完成后删除文件，无法删除的uri记入列表
   */
  public static void dispatchScannedDelete(LocalFileManagerUtil localFileManagerUtil, ContentResolver contentResolver, String filePath, File file, Context context, String desensitizationPath, List<Uri> CanNotDeleteUris, AtomicBoolean containsCanNotDelete, String path1, Uri uri) {
    // Static entry point that forwards every argument unchanged to the private
    // deleteInScannedDelete of the given instance.
    localFileManagerUtil.deleteInScannedDelete(contentResolver, filePath, file,
        context, desensitizationPath, CanNotDeleteUris, containsCanNotDelete, path1, uri);
  }

  /**
   * 扫描完成后删除文件，无法删除的uri记入列表
   */
  private void deleteInScannedDelete(ContentResolver contentResolver, String filePath, File file, Context context,
                                     String desensitizationPath, List<Uri> CanNotDeleteUris, AtomicBoolean containsCanNotDelete,
                                     String path1, Uri uri) {
      try {
        // Tries the media store first. When no row is removed and the file still exists, it falls
        // back to deleting the file directly.
        int deletedCount = contentResolver.delete(uri, null, null);
        if (deletedCount > 0) {
          Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
        } else if (file.exists()) {
          boolean isDelete = file.delete();
          Log.d(TAG, "deleteLocalFiles: isDeleted = " + isDelete);
          if (isDelete) {
            Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
            //刷新相册
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                (path, uri1) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
          }
        }
        //video需要删除视频获取截帧的封面图
        if (!FileUtil.isImageFile(filePath)) {
          VideoCoverLoadUtil videoCoverLoadUtil = VideoCoverLoadUtil.getInstance();
          if (null != videoCoverLoadUtil) {
            videoCoverLoadUtil.getManager().deleteCover(context, desensitizationPath, "local", filePath);
          }
        }
      } catch (SecurityException securityException) {
        // Both kinds of SecurityException are recorded the same way. No consent dialog is opened
        // here, so the URI only feeds the result code of deleteLocalFiles.
        if (securityException instanceof RecoverableSecurityException) {
          Log.d(TAG, "canNotDeleteUri = " + uri);
          CanNotDeleteUris.add(uri);
          containsCanNotDelete.set(true);
        } else {
          securityException.printStackTrace();
          CanNotDeleteUris.add(uri);
          containsCanNotDelete.set(true);
        }
      }
      // Runs after the try/catch, so a success and a caught SecurityException both release the
      // waiting loop.
      latch.countDown();
  }

  /**
   * 扫描完成后删除文件，需要授权时请求用户确认
   */
  public static void dispatchDeleteAttempt(LocalFileManagerUtil localFileManagerUtil, ContentResolver contentResolver, String filePath, File file, Context context, Activity currentActivity, String path, Uri uri) {
    // Static entry point that forwards every argument unchanged to the private deleteAttempt of
    // the given instance.
    localFileManagerUtil.deleteAttempt(contentResolver, filePath, file, context, currentActivity, path, uri);
  }

  /**
   * 扫描完成后删除文件，需要授权时请求用户确认
   */
  private void deleteAttempt(ContentResolver contentResolver, String filePath, File file, Context context, Activity currentActivity, String path, Uri uri) {
    // Stored in a field so the result listener can repeat the delete on the same URI after the
    // user approves.
    deleteUri = uri;
    try {
      int rowsDeleted = contentResolver.delete(deleteUri, null, null);
      Log.d(TAG, "deleteLocalFiles: rowsDeleted = " + rowsDeleted);
      if (rowsDeleted > 0) {
        Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
      } else if (file.exists()) {
        boolean isDeleted = file.delete();
        Log.d(TAG, "deleteLocalFiles: isDeleted = " + isDeleted);
        if (isDeleted) {
          Log.d(TAG, "deleteLocalFiles: " + filePath + " is deleted");
          //刷新相册
          MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
              (path1, uri1) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
        }
      }
      // Counts the file if the media store removed a row or the file is gone from disk.
      if (rowsDeleted > 0 || !file.exists()) {
        deletedCount.getAndIncrement();
      }
      latch.countDown();
    } catch (SecurityException securityException) {
      // The media store refuses to delete a file it needs user consent for and throws
      // RecoverableSecurityException. Its intent sender opens the system dialog, and the latch
      // stays closed until onActivityResult counts it down.
      if (securityException instanceof RecoverableSecurityException) {
        Log.d(TAG, "deleteLocalFiles: deleting " + filePath + " requires a quest");
        RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
        IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
        if (currentActivity != null) {
          try {
            ActivityCompat.startIntentSenderForResult(currentActivity, intentSender, DELETE_LOCAL_FILE_CODE, null, 0, 0, 0, null);
          } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // If the dialog cannot be launched, the latch is released right away and the file is
            // not counted.
            latch.countDown();
          }
        } else {
          // Without an Activity no dialog can be shown, so the latch is released and the file is
          // not counted.
          latch.countDown();
        }
      } else {
        // Any other SecurityException releases the latch without counting the file.
        securityException.printStackTrace();
        latch.countDown();
      }
    }
  }
}
