// Stand-in for Google Play Games services (not rebuilt): a saved game's name and when it was last
// written.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
    private final String mUniqueName;
    private final long mLastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
        mUniqueName = uniqueName;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels only the name and the timestamp; the library's metadata also carries a
        // description, a cover image and played time.
        dest.writeString(mUniqueName);
        dest.writeLong(mLastModifiedTimestamp);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readLong());
        }

        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
