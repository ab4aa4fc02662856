// Stand-in for Google Play Games services (not rebuilt): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data;
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return mData.clone();
    }
}
