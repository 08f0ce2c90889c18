/*
 * A parcelable record of one image and its thumbnail. It holds the local path, remote URL and save
 * path of each, plus pixel sizes and the thumbnail's x/y position. Writing and reading a Parcel
 * are order-sensitive: the seven strings come first, then the six ints. A new field must therefore
 * be added at the same position in both writeToParcel and the Parcel constructor. The fields are
 * public and are filled in directly after the no-argument constructor.
 */
package com.netease.android.cloudgame.plugin.export.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImageInfo implements Parcelable {
    /**
     * Android finds this static CREATOR by name when unparcelling an ImageInfo.
     */
    public static final Creator CREATOR = new Creator();
    public int height;
    public String id;
    public String path;
    public String savePath;
    public int thumbHeight;
    public String thumbPath;
    public String thumbSavePath;
    public int thumbWidth;
    public int thumbX;
    public int thumbY;
    public String thumbUrl;
    public String url;
    public int width;

    public static final class Creator implements Parcelable.Creator<ImageInfo> {
        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }

        private Creator() {
        }

        @Override
        public ImageInfo createFromParcel(Parcel parcel) {
            return new ImageInfo(parcel);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every string null and every dimension and position at 0 until the caller sets them.
     */
    public ImageInfo() {
    }

    /**
     * Reads strings in the order id, path, url, savePath, thumbPath, thumbUrl, thumbSavePath,
     * matching writeToParcel.
     */
    public ImageInfo(Parcel parcel) {
        this.id = parcel.readString();
        this.path = parcel.readString();
        this.url = parcel.readString();
        this.savePath = parcel.readString();
        this.thumbPath = parcel.readString();
        this.thumbUrl = parcel.readString();
        this.thumbSavePath = parcel.readString();
        // The ints follow all the strings, in the order width, height, thumbWidth, thumbHeight,
        // thumbX, thumbY.
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.thumbWidth = parcel.readInt();
        this.thumbHeight = parcel.readInt();
        this.thumbX = parcel.readInt();
        this.thumbY = parcel.readInt();
    }

    @Override
    public String toString() {
        // For example, id "a", path "p" and a 100x80 thumbnail at (5,6) give output starting
        // {id:a, path:p, and ending thumbSize:(100,80), thumbPos(5,6)}. Null strings print as
        // "null", and no space follows the commas before thumb: and thumbSize:.
        StringBuilder builder = new StringBuilder("{id:");
        builder.append(this.id);
        builder.append(", path:");
        builder.append(this.path);
        builder.append(", url:");
        builder.append(this.url);
        builder.append(", savePath:");
        builder.append(this.savePath);
        builder.append(',');
        builder.append("thumb:");
        builder.append(this.thumbPath);
        builder.append(", thumbUrl:");
        builder.append(this.thumbUrl);
        builder.append(", thumbSavePath:");
        builder.append(this.thumbSavePath);
        builder.append(',');
        builder.append("thumbSize:(");
        builder.append(this.thumbWidth);
        builder.append(',');
        builder.append(this.thumbHeight);
        builder.append("), thumbPos(");
        builder.append(this.thumbX);
        builder.append(',');
        builder.append(this.thumbY);
        builder.append(")}");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Every write checks the parcel separately, so a null parcel results in no writes rather
        // than an exception.
        if (parcel != null) {
            parcel.writeString(this.id);
        }
        if (parcel != null) {
            parcel.writeString(this.path);
        }
        if (parcel != null) {
            parcel.writeString(this.url);
        }
        if (parcel != null) {
            parcel.writeString(this.savePath);
        }
        if (parcel != null) {
            parcel.writeString(this.thumbPath);
        }
        if (parcel != null) {
            parcel.writeString(this.thumbUrl);
        }
        if (parcel != null) {
            parcel.writeString(this.thumbSavePath);
        }
        if (parcel != null) {
            // The six ints are written only after all seven strings, mirroring the read order.
            parcel.writeInt(this.width);
        }
        if (parcel != null) {
            parcel.writeInt(this.height);
        }
        if (parcel != null) {
            parcel.writeInt(this.thumbWidth);
        }
        if (parcel != null) {
            parcel.writeInt(this.thumbHeight);
        }
        if (parcel != null) {
            parcel.writeInt(this.thumbX);
        }
        if (parcel != null) {
            parcel.writeInt(this.thumbY);
        }
    }
}
