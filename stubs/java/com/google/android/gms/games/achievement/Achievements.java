// Stand-in for Google Play Games services (a game server, not rebuilt): achievements unlocked and
// steps set, per player. An unlock of one already unlocked, or steps set on it, answer 3003.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public static class UpdateAchievementResult implements Result {
        private final Status mStatus;

        UpdateAchievementResult(int statusCode) {
            mStatus = new Status(statusCode);
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private final Set<String> mUnlocked = new HashSet<>();
    private final Map<String, Integer> mSteps = new HashMap<>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /**
     * Skips the connection check the real call makes.
     */
    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        boolean unlocked = mUnlocked.add(client.getPlayerId() + "/" + id);
        return answer(unlocked ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
    }

    public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        String key = client.getPlayerId() + "/" + id;
        if (mUnlocked.contains(key)) {
            return answer(GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
        }
        // Steps never unlock the achievement here, as no total is known; the real call unlocks it
        // once the steps reach the total.
        mSteps.merge(key, numSteps, Math::max);
        return answer(GamesStatusCodes.STATUS_OK);
    }

    public synchronized int getSteps(GoogleApiClient client, String id) {
        return mSteps.getOrDefault(client.getPlayerId() + "/" + id, 0);
    }

    private static PendingResult<UpdateAchievementResult> answer(int statusCode) {
        return new PendingResult<>(new UpdateAchievementResult(statusCode));
    }
}
