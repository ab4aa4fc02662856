// Stand-in for Google Play Games services (not rebuilt): hears the bytes other players send.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
