package cn.com.talletia.rn.bridge.rnutils.sl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * When the media scanner has found a file that is to be deleted (Android 10 and up), tries the delete through
 * LocalFileManagerUtil, which asks the user's consent in the activity where the system wants it.
 */
public class ScopedDeleteScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    private final LocalFileManagerUtil util;
    private final ContentResolver contentResolver;
    private final String filePath;
    private final File file;
    private final Context context;
    private final Activity activity;

    public ScopedDeleteScanCallback(LocalFileManagerUtil util, ContentResolver contentResolver, String filePath,
                                    File file, Context context, Activity activity) {
        this.util = util;
        this.contentResolver = contentResolver;
        this.filePath = filePath;
        this.file = file;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        LocalFileManagerUtil.dispatchDeleteAttempt(util, contentResolver, filePath, file, context, activity, path, uri);
    }
}
