// Stand-in for Google Play Games services (not rebuilt): who is signed in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.getPlayerId();
    }
}
