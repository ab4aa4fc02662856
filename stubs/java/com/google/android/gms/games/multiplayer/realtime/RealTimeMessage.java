// Stand-in for Google Play Games services (not rebuilt): bytes from another player in the room.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
    private final byte[] mMessageData;

    RealTimeMessage(byte[] messageData) {
        mMessageData = messageData;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }
}
