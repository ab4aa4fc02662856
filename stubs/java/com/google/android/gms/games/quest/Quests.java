// Stand-in for Google Play Games services (not rebuilt): the quests screen, an Intent the activity
// starts.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Quests {
    /**
     * Empty here; the real constant lists every quest state selector.
     */
    public static final int[] SELECT_ALL_QUESTS = {};

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("selectors", questSelectors);
    }
}
