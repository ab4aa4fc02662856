// Stand-in for Google Play Games services (a game server, not rebuilt): saved games kept by name,
// per player. open() hands out a copy; commitAndClose() stores it with the time of the commit. A copy
// that was opened before another commit of the slot, as on a second device, is kept as a conflict:
// opens then answer STATUS_SNAPSHOT_CONFLICT with both versions, and commits fail, until
// resolveConflict() stores the version the app chose.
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
        private final String mConflictId;

        public OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            mStatus = new Status(statusCode);
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
            mConflictId = conflictId;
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

        public String getConflictId() {
            return mConflictId;
        }
    }

    public static class CommitSnapshotResult implements Result {
        private final Status mStatus;

        CommitSnapshotResult(int statusCode) {
            mStatus = new Status(statusCode);
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private final Map<String, Snapshot> mSaved = new HashMap<>();
    private final Map<String, Snapshot> mConflicts = new HashMap<>();
    private long mClock = 0;

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        // Only packs the arguments as extras; the library's intent opens the Play Games screen for
        // picking a saved game.
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        String key = client.getPlayerId() + "/" + fileName;
        if (!mSaved.containsKey(key)) {
            if (!createIfNotFound) {
                return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
            }
            mSaved.put(key, new Snapshot(new SnapshotMetadata(fileName, now()), new byte[0]));
        }
        Snapshot conflict = mConflicts.get(key);
        if (conflict != null) {
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copy(mSaved.get(key)), copy(conflict), key));
        }
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy(mSaved.get(key)), null, null));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        String name = snapshot.getMetadata().getUniqueName();
        String key = client.getPlayerId() + "/" + name;
        if (mConflicts.containsKey(key)) {
            return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_COMMIT_FAILED));
        }
        // The metadata change is ignored here: the stored metadata is only the name and the commit
        // time, whereas the library also applies the change's description.
        Snapshot committed = new Snapshot(new SnapshotMetadata(name, now()), snapshot.getSnapshotContents().mData);
        Snapshot saved = mSaved.get(key);
        if (saved != null && saved.getMetadata().getLastModifiedTimestamp() != snapshot.getMetadata().getLastModifiedTimestamp()) {
            mConflicts.put(key, committed);
        } else {
            mSaved.put(key, committed);
        }
        return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
    }

    /** Stores the chosen version and ends the conflict; the answer is the slot, opened again. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        if (mConflicts.remove(conflictId) == null) {
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null));
        }
        String name = snapshot.getMetadata().getUniqueName();
        mSaved.put(conflictId, new Snapshot(new SnapshotMetadata(name, now()), snapshot.getSnapshotContents().mData));
        return open(client, name, false);
    }

    /** Closes a snapshot without a change; the copies handed out hold nothing to release. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().mData);
    }

    /** Commit times, strictly increasing, so that every commit tells its copies apart. */
    private long now() {
        mClock = Math.max(System.currentTimeMillis(), mClock + 1);
        return mClock;
    }
}
