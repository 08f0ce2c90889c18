/*
 * A parcelable image bucket holding an id, a display name and an item count. Equality and hashing
 * depend on the id alone. Fields travel through a Parcel in the fixed order id, name, count, and
 * the Parcel constructor must read them back in that same order.
 */
package com.netease.android.cloudgame.plugin.export.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.plugin.util2.CommonUtils;

public final class ImageBucket implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator();
    public int count;
    public String id;
    public String name;

    public static final class Creator implements Parcelable.Creator<ImageBucket> {
        @Override
        public ImageBucket[] newArray(int size) {
            return new ImageBucket[size];
        }

        private Creator() {
        }

        @Override
        public ImageBucket createFromParcel(Parcel parcel) {
            return new ImageBucket(parcel);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must mirror writeToParcel exactly, or the name and id swap and the count
     * reads garbage.
     */
    public ImageBucket(Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.count = parcel.readInt();
    }

    /**
     * The count is left at 0 here and is expected to be assigned afterwards through the public
     * field.
     */
    public ImageBucket(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        ImageBucket other = (ImageBucket) obj;
        // Name and count play no part, so two buckets with the same id and different counts are
        // equal; a null argument contributes a null id to the comparison.
        return CommonUtils.equalsNonEmpty(this.id, other != null ? other.id : null);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, as equals compares it alone.
        return this.id != null ? this.id.hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{id:");
        builder.append(this.id);
        builder.append(", name:");
        builder.append(this.name);
        builder.append(", count:");
        builder.append(this.count);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each write is guarded separately, so a null parcel leaves nothing written and no
        // exception is thrown.
        if (parcel != null) {
            parcel.writeString(this.id);
        }
        if (parcel != null) {
            parcel.writeString(this.name);
        }
        if (parcel != null) {
            parcel.writeInt(this.count);
        }
    }
}
