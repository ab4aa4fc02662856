// Stand-in for Google Play Games services (a game server, not rebuilt): event counts per player.
// Like the real client, it refuses a call on a client that is not connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Events {
    private final Map<String, Long> mCounts = new HashMap<>();

    public synchronized void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        mCounts.merge(client.getPlayerId() + "/" + eventId, (long) incrementAmount, Long::sum);
    }

    /**
     * Reads a count with no connection check; the real Events has no such reader and loads counts
     * asynchronously instead.
     */
    public synchronized long getCount(GoogleApiClient client, String eventId) {
        return mCounts.getOrDefault(client.getPlayerId() + "/" + eventId, 0L);
    }
}
