/*
 * Stand-in for PictureSelector v2, which no registry serves: one chosen, cropped or compressed
 * item, with the fields ImagePicker reads and writes. It goes between screens as a Parcelable.
 */
package com.luck.picture.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.luck.picture.lib.config.PictureMimeType;

public class LocalMedia implements Parcelable {
    private String path;
    private String realPath;
    private String cutPath;
    private String compressPath;
    private String androidQToPath;
    private String mimeType;
    private int position;
    private int chooseModel;
    private int width;
    private int height;
    private long size;
    private long duration;
    private boolean cut;
    private boolean compressed;

    public LocalMedia() {}

    public static LocalMedia parseLocalMedia(String path, int position, int chooseModel) {
        LocalMedia media = new LocalMedia();
        media.path = path;
        media.position = position;
        media.chooseModel = chooseModel;
        media.mimeType = PictureMimeType.getImageMimeType(path);
        return media;
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getRealPath() { return realPath; }
    public void setRealPath(String realPath) { this.realPath = realPath; }
    public String getCutPath() { return cutPath; }
    public void setCutPath(String cutPath) { this.cutPath = cutPath; }
    public String getCompressPath() { return compressPath; }
    public void setCompressPath(String compressPath) { this.compressPath = compressPath; }
    public String getAndroidQToPath() { return androidQToPath; }
    public void setAndroidQToPath(String androidQToPath) { this.androidQToPath = androidQToPath; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public boolean isCut() { return cut; }
    public void setCut(boolean cut) { this.cut = cut; }
    public boolean isCompressed() { return compressed; }
    public void setCompressed(boolean compressed) { this.compressed = compressed; }

    /** The stand-in has no image editor. */
    public boolean isEditorImage() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only these fourteen fields cross a parcel, far fewer than the library's LocalMedia carries,
     * which also holds ids, file and folder names, orientation and more.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(realPath);
        out.writeString(cutPath);
        out.writeString(compressPath);
        out.writeString(androidQToPath);
        out.writeString(mimeType);
        out.writeInt(position);
        out.writeInt(chooseModel);
        out.writeInt(width);
        out.writeInt(height);
        out.writeLong(size);
        out.writeLong(duration);
        out.writeInt(cut ? 1 : 0);
        out.writeInt(compressed ? 1 : 0);
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            LocalMedia media = new LocalMedia();
            media.path = in.readString();
            media.realPath = in.readString();
            media.cutPath = in.readString();
            media.compressPath = in.readString();
            media.androidQToPath = in.readString();
            media.mimeType = in.readString();
            media.position = in.readInt();
            media.chooseModel = in.readInt();
            media.width = in.readInt();
            media.height = in.readInt();
            media.size = in.readLong();
            media.duration = in.readLong();
            media.cut = in.readInt() == 1;
            media.compressed = in.readInt() == 1;
            return media;
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };
}
