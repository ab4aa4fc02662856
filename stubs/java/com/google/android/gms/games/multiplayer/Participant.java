// Stand-in for Google Play Games services (not rebuilt): a player in a room.
package com.google.android.gms.games.multiplayer;

public class Participant {
    private final String mParticipantId;
    private final String mPlayerId;
    private final String mDisplayName;
    private boolean mConnectedToRoom = false;

    public Participant(String participantId, String playerId, String displayName) {
        mParticipantId = participantId;
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isConnectedToRoom() {
        return mConnectedToRoom;
    }

    /**
     * The real Participant interface has no setter; this flag starts false and changes only
     * through it.
     */
    public void setConnectedToRoom(boolean connected) {
        mConnectedToRoom = connected;
    }
}
