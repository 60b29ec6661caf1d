/*
 * Carries one delete request into the callback that MediaScannerConnection calls when a scanned
 * path has been resolved. The values captured at construction are passed unchanged, together with
 * the scanned path and uri, to LocalFileManagerUtil.dispatchScannedDelete. The list and flag are
 * the caller's own objects, not copies, so whatever the dispatch records in them is visible to
 * whoever created this callback.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * When the media scanner has found a file that is to be deleted (Android 11 and up), deletes it through
 * LocalFileManagerUtil and records the uris that need the user's consent.
 */
public class ScanDeleteCallback implements MediaScannerConnection.OnScanCompletedListener {
    private final LocalFileManagerUtil util;
    private final ContentResolver contentResolver;
    private final String filePath;
    private final File file;
    private final Context context;
    private final String desensitizationPath;
    /**
     * This is the caller's list itself, so uris added to it during dispatch show up in the
     * caller's result.
     */
    private final List<Uri> canNotDeleteUris;
    /**
     * This flag is an AtomicBoolean because scanner callbacks may arrive on a thread other than
     * the one that created this object.
     */
    private final AtomicBoolean containsCanNotDelete;

    public ScanDeleteCallback(LocalFileManagerUtil util, ContentResolver contentResolver, String filePath, File file,
                              Context context, String desensitizationPath, List<Uri> canNotDeleteUris,
                              AtomicBoolean containsCanNotDelete) {
        this.util = util;
        this.contentResolver = contentResolver;
        this.filePath = filePath;
        this.file = file;
        this.context = context;
        this.desensitizationPath = desensitizationPath;
        this.canNotDeleteUris = canNotDeleteUris;
        this.containsCanNotDelete = containsCanNotDelete;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The uri is passed through exactly as the scanner gave it, including null when the scan
        // did not resolve the path.
        LocalFileManagerUtil.dispatchScannedDelete(util, contentResolver, filePath, file, context, desensitizationPath,
                canNotDeleteUris, containsCanNotDelete, path, uri);
    }
}
