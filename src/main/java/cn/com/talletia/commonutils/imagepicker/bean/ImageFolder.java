/*
 * Holds one folder of images: its name, path, cover item and list of images, each read and set
 * through a plain accessor. It is Serializable, so every field's type must stay serializable too.
 */
package cn.com.talletia.commonutils.imagepicker.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of images: its name, its path, the image shown as its cover and its images.
 */
public class ImageFolder implements Serializable {
    private String name;
    private String path;
    private ImageItem cover;
    private ArrayList<ImageItem> images;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public ImageItem getCover() { return cover; }

    public void setCover(ImageItem cover) { this.cover = cover; }

    public ArrayList<ImageItem> getImages() { return images; }

    public void setImages(ArrayList<ImageItem> images) { this.images = images; }

    @Override
    public String toString() {
        // Prints the name with the image count, and a null list counts as 0. For example, a folder
        // "Camera" with 12 images prints "Camera(12)".
        return name + "(" + (images == null ? 0 : images.size()) + ")";
    }
}
