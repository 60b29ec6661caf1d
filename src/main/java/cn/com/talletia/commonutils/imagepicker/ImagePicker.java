/*
 * Holds one shared picker state in INSTANCE, which is the only instance because the constructor is
 * private. Screens set the mode, store the loaded folders and the shown folder position, and read
 * the current folder's images. Selection changes go through addSelectedImageItem, which updates
 * the list and then notifies each registered listener. takePicture records the target file so that
 * getTakeImageFile can return it once the camera is done. clear restores the defaults of most
 * fields between uses.
 */
package cn.com.talletia.commonutils.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import cn.com.talletia.android.glide.GlideOptions;
import cn.com.talletia.android.glide.GlideUtils;
import cn.com.talletia.commonutils.imagepicker.bean.ImageFolder;
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the image picker, shared by its screens: the mode (single or multi, with camera
 * tile, with crop), the folders found, the folder shown, the selected images (at most
 * selectLimit) and who listens to selection changes.
 */
public class ImagePicker {

    /**
     * The image grid adapter's camera tile passes REQUEST_CODE_TAKE to takePicture.
     */
    public static final int REQUEST_CODE_TAKE = 1001;
    public static final int REQUEST_CODE_CROP = 1002;
    public static final int REQUEST_CODE_PREVIEW = 1003;
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;

    /**
     * Intent extra keys shared by the picker screens.
     */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_FROM_ITEMS = "extra_from_items";
    public static final String EXTRA_IS_ORIGIN = "extra_is_origin";

    /**
     * Within this class, selectLimit is assigned only from this value, so getSelectLimit returns
     * 9.
     */
    public static final int DEFAULT_SELECT_LIMIT = 9;

    /**
     * Created eagerly, and every screen and adapter shares this one state.
     */
    public static final ImagePicker INSTANCE = new ImagePicker();

    public interface OnImageSelectedListener {
        void onImageSelected(int position, ImageItem item, boolean isAdd);
    }

    /** Draws an image file into a view. */
    public interface ImageLoader {
        void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
    }

    /**
     * Multi-select is the default, and clear sets it again.
     */
    private boolean multiMode = true;
    private boolean showCamera;
    private boolean crop;
    private int selectLimit = DEFAULT_SELECT_LIMIT;
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private List<ImageFolder> imageFolders = new ArrayList<>();
    private int currentImageFolderPosition;
    private List<String> mimeTypeWhiteList;
    private File takeImageFile;
    private final List<OnImageSelectedListener> listeners = new ArrayList<>();
    /**
     * The loader ignores width and height and always centre-crops through Glide.
     */
    private final ImageLoader imageLoader = (activity, path, imageView, width, height) ->
            GlideUtils.INSTANCE.loadImage(activity, path, imageView, new GlideOptions.Builder().centerCrop().build());

    private ImagePicker() {
    }

    public boolean isMultiMode() { return multiMode; }

    public void setMultiMode(boolean multiMode) { this.multiMode = multiMode; }

    public boolean isShowCamera() { return showCamera; }

    public void setShowCamera(boolean showCamera) { this.showCamera = showCamera; }

    public boolean isCrop() { return crop; }

    public void setCrop(boolean crop) { this.crop = crop; }

    public int getSelectLimit() { return selectLimit; }

    public ImageLoader getImageLoader() { return imageLoader; }

    public File getTakeImageFile() { return takeImageFile; }

    /**
     * Returns null when no whitelist is set, and ImageDataSource then accepts every extension.
     */
    public List<String> getMimeTypeWhiteList() { return mimeTypeWhiteList; }

    /** File extensions (without the dot) that the image lists keep; null keeps every image. */
    public void setMimeTypeWhiteList(List<String> extensions) { this.mimeTypeWhiteList = extensions; }

    /**
     * Returns the live list, not a copy. The grid adapter keeps this reference, so after
     * setSelectedImages or clear replaces the list, that adapter still reads the old one.
     */
    public ArrayList<ImageItem> getSelectedImages() { return selectedImages; }

    /**
     * A null argument is ignored, and the current selection stays.
     */
    public void setSelectedImages(ArrayList<ImageItem> selectedImages) {
        if (selectedImages != null) {
            this.selectedImages = selectedImages;
        }
    }

    public int getSelectImageCount() { return selectedImages.size(); }

    public void setImageFolders(List<ImageFolder> imageFolders) { this.imageFolders = imageFolders; }

    public void setCurrentImageFolderPosition(int position) { this.currentImageFolderPosition = position; }

    /**
     * Folders must be set first. With the empty default list, position 0 throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<ImageItem> getCurrentImageFolderItems() {
        return imageFolders.get(currentImageFolderPosition).getImages();
    }

    /** Adds or removes one image of the selection and tells the listeners. */
    public void addSelectedImageItem(int position, ImageItem item, boolean isAdd) {
        // No limit is checked here, and the grid adapter checks it before calling. Adding an item
        // that is already selected does not add it twice, and removing an item that is not
        // selected changes nothing. Listeners are told in both cases.
        if (isAdd) {
            if (!selectedImages.contains(item)) {
                selectedImages.add(item);
            }
        } else {
            selectedImages.remove(item);
        }
        // Listeners are iterated over a copy, so one can remove itself during the callback without
        // a ConcurrentModificationException.
        for (OnImageSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onImageSelected(position, item, isAdd);
        }
    }

    /**
     * Empties the current list in place. clear instead swaps in a new list, so holders of the old
     * reference see this change but not that one.
     */
    public void clearSelectedImages() { selectedImages.clear(); }

    public void addOnImageSelectedListener(OnImageSelectedListener listener) { listeners.add(listener); }

    public void removeOnImageSelectedListener(OnImageSelectedListener listener) { listeners.remove(listener); }

    /** Back to the defaults, before a screen sets the picker up for itself. */
    public void clear() {
        // selectLimit and takeImageFile are not reset.
        listeners.clear();
        selectedImages = new ArrayList<>();
        imageFolders = new ArrayList<>();
        currentImageFolderPosition = 0;
        multiMode = true;
        showCamera = false;
        crop = false;
        mimeTypeWhiteList = null;
    }

    /** Lets the camera app take a photo into a new file of the app's pictures folder. */
    public void takePicture(Activity activity, int requestCode) {
        // Uses the app's external pictures folder and falls back to internal files when that
        // folder is null.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        // The millisecond timestamp gives each shot its own name. The file is kept in
        // takeImageFile so it can be read after the camera returns.
        takeImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI comes from the FileProvider whose authority is the package name plus
        // .fileprovider. If that provider is not declared or does not cover the folder,
        // getUriForFile throws IllegalArgumentException.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", takeImageFile));
        // Gives the camera app write access to that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Tells the media scanner of a new picture so that galleries list it. */
    public static void galleryAddPic(Context context, File file) {
        // A null file is ignored.
        if (file == null) {
            return;
        }
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.setData(Uri.fromFile(file));
        context.sendBroadcast(scan);
    }
}
