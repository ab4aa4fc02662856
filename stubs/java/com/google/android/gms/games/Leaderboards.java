// Stand-in for Google Play Games services (a game server, not rebuilt): leaderboards keep each
// player's best score; their screens are Intents the activity starts.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private final Map<String, Long> mBest = new HashMap<>();

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard", leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        // Always keeps the larger score; a real leaderboard can be set to rank lower scores first.
        mBest.merge(client.getPlayerId() + "/" + leaderboardId, score, Math::max);
    }

    public synchronized Long getBestScore(GoogleApiClient client, String leaderboardId) {
        return mBest.get(client.getPlayerId() + "/" + leaderboardId);
    }
}
