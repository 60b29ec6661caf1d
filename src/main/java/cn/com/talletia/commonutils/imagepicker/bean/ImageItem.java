/*
 * Describes one image file by its name, path and byte size, and can travel both as Serializable
 * and as Parcelable. Identity rests on the path alone: equals and hashCode read only path. Items
 * with the same path but a different name or size therefore count as equal in lists and hash sets.
 * The Parcel constructor reads the fields in the order that writeToParcel writes them, and CREATOR
 * rebuilds items through it.
 */
package cn.com.talletia.commonutils.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One image of the device: its file, name and size in bytes. Two items are the same image when
 * their paths are equal.
 */
public class ImageItem implements Serializable, Parcelable {
    private String name;
    private String path;
    private long size;

    public ImageItem() {
    }

    /**
     * The read order must match writeToParcel: name, then path, then size. Reordering either side
     * mixes up the fields.
     */
    protected ImageItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    @Override
    public boolean equals(Object o) {
        // An item with a null path equals nothing, not even itself, so list lookups such as
        // contains cannot find it.
        return o instanceof ImageItem && path != null && path.equals(((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, in step with the path-only rule of equals.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
