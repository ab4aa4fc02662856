// Stand-in for Google Play Games services (a game server, not rebuilt): saved games kept by name,
// per player. open() hands out a copy; commitAndClose() stores it with the time of the commit.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
    public static class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;

        public OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            mStatus = new Status(statusCode);
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }
    }

    public static class CommitSnapshotResult implements Result {
        private final Status mStatus = new Status(GamesStatusCodes.STATUS_OK);

        public Status getStatus() {
            return mStatus;
        }
    }

    private final Map<String, Snapshot> mSaved = new HashMap<>();

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        String key = client.getPlayerId() + "/" + fileName;
        if (!mSaved.containsKey(key)) {
            if (!createIfNotFound) {
                return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null));
            }
            mSaved.put(key, new Snapshot(new SnapshotMetadata(fileName, System.currentTimeMillis()), new byte[0]));
        }
        Snapshot saved = mSaved.get(key);
        Snapshot copy = new Snapshot(saved.getMetadata(), saved.getSnapshotContents().mData);
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy, null));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        String name = snapshot.getMetadata().getUniqueName();
        SnapshotMetadata metadata = new SnapshotMetadata(name, System.currentTimeMillis());
        mSaved.put(client.getPlayerId() + "/" + name, new Snapshot(metadata, snapshot.getSnapshotContents().mData));
        return new PendingResult<>(new CommitSnapshotResult());
    }
}
