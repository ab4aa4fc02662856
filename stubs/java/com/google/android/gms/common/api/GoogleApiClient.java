// Stand-in for Google Play services' API client (a sign-in service, not rebuilt): one player's
// connection to the Play Games stand-in. connect() signs the player in at once, unless a test has
// set refuseSignIn; disconnecting drops the player from the rooms it is in.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Games;

public class GoogleApiClient {
    public boolean refuseSignIn = false;
    private final String mPlayerId;
    private final String mDisplayName;
    private boolean mConnected = false;

    public GoogleApiClient(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Connects at once with no callback; the real client connects asynchronously and reports
     * through callbacks.
     */
    public void connect() {
        mConnected = !refuseSignIn;
    }

    public void disconnect() {
        if (mConnected) {
            mConnected = false;
            Games.RealTimeMultiplayer.dropPlayer(this);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }
}
