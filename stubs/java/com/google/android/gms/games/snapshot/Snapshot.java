// Stand-in for Google Play Games services (not rebuilt): an open saved game.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        mMetadata = metadata;
        mContents = new SnapshotContents(data.clone());
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
