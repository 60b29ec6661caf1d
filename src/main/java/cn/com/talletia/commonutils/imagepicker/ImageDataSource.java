/*
 * Loads the device's images with one MediaStore query and groups them for the picker. The
 * constructor reads the all-images label and the picker's extension list on the calling thread. It
 * runs load on a new thread and posts the result through a main-looper Handler, so the listener is
 * called on the main thread once per construction. load keeps the query's newest-first order in
 * every list, and it orders the directory folders by where each one's first image appears.
 */
package cn.com.talletia.commonutils.imagepicker;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import cn.com.talletia.app.base.R;
import cn.com.talletia.commonutils.imagepicker.bean.ImageFolder;
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the images of MediaStore (newest first, only the picker's file types), off the main
 * thread, and hands them to the listener on the main thread as folders: first one of all images,
 * then one per directory. A path limits the images to that directory.
 */
public class ImageDataSource {

    /**
     * Receives the finished folders. The list is empty when no image passed the filters.
     */
    public interface OnImagesLoadedListener {
        void onImagesLoaded(List<ImageFolder> imageFolders);
    }

    /**
     * Only name, path, size and date added are read, and date added is used only for sorting.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED};

    public ImageDataSource(Activity activity, String path, OnImagesLoadedListener listener) {
        String allImages = activity.getString(R.string.ip_all_images);
        // The list reference is taken now, so setting a different list on the picker later does
        // not change this load.
        List<String> extensions = ImagePicker.INSTANCE.getMimeTypeWhiteList();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<ImageFolder> folders = load(activity, path, extensions, allImages);
            main.post(() -> listener.onImagesLoaded(folders));
        }, "ImageDataSource").start();
    }

    static List<ImageFolder> load(Activity activity, String path, List<String> extensions, String allImagesName) {
        // With a path, LIKE keeps the rows whose DATA starts with it, so /sdcard/DCIM becomes the
        // argument /sdcard/DCIM%. Without a path, every image is queried.
        String selection = path == null ? null : MediaStore.Images.Media.DATA + " LIKE ?";
        String[] args = path == null ? null : new String[] {path + "%"};
        ArrayList<ImageItem> all = new ArrayList<>();
        Map<String, ImageFolder> byDirectory = new LinkedHashMap<>();
        // try-with-resources closes the cursor even if reading throws. A null cursor fails the
        // loop guard and gives an empty result.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // Rows with no path or a disallowed extension are skipped and appear in no folder.
                if (imagePath == null || !allowed(imagePath, extensions)) {
                    continue;
                }
                ImageItem item = new ImageItem();
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
                item.setPath(imagePath);
                item.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)));
                all.add(item);
                File directory = new File(imagePath).getParentFile();
                // An image path with no parent is grouped under the empty key, with an empty
                // folder name.
                String key = directory == null ? "" : directory.getAbsolutePath();
                ImageFolder folder = byDirectory.get(key);
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.setName(directory == null ? "" : directory.getName());
                    folder.setPath(key);
                    // The first image met in a directory is its newest one, and it becomes the
                    // folder's cover.
                    folder.setCover(item);
                    folder.setImages(new ArrayList<>());
                    byDirectory.put(key, folder);
                }
                folder.getImages().add(item);
            }
        }
        List<ImageFolder> folders = new ArrayList<>();
        // When nothing matched, the list stays empty and has no all-images folder. Otherwise the
        // all-images folder comes first, with path / and the newest image as its cover. It holds
        // the same ImageItem objects as the directory folders.
        if (!all.isEmpty()) {
            ImageFolder allFolder = new ImageFolder();
            allFolder.setName(allImagesName);
            allFolder.setPath("/");
            allFolder.setCover(all.get(0));
            allFolder.setImages(all);
            folders.add(allFolder);
            folders.addAll(byDirectory.values());
        }
        return folders;
    }

    private static boolean allowed(String path, List<String> extensions) {
        if (extensions == null) {
            return true;
        }
        int dot = path.lastIndexOf('.');
        // The text after the last dot is lower-cased with Locale.ROOT before the lookup, so
        // IMG.JPG matches jpg. A path with no dot is rejected.
        return dot >= 0 && extensions.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
