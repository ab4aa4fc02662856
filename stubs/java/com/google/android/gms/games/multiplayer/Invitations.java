// Stand-in for Google Play Games services (a game server, not rebuilt): invitations wait here for
// their invitee, who hears of them through its registered listener on the main thread and finds
// them in the inbox screen until it joins or declines.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Invitations {
    private final Map<String, OnInvitationReceivedListener> mListeners = new HashMap<>();
    private final Map<String, Invitation> mPending = new LinkedHashMap<>();
    private int mNextId = 0;

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        ArrayList<Invitation> mine = new ArrayList<>();
        synchronized (this) {
            for (Invitation invitation : mPending.values()) {
                if (invitation.mInviteeId.equals(client.getPlayerId())) {
                    mine.add(invitation);
                }
            }
        }
        return new Intent("com.google.android.gms.games.SHOW_INVITATIONS").putParcelableArrayListExtra("invitations", mine);
    }

    public synchronized void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        mListeners.put(client.getPlayerId(), listener);
    }

    /** Hands the invitee a new invitation to the room. */
    public synchronized void send(String roomId, Participant inviter, String inviteePlayerId) {
        final Invitation invitation = new Invitation("invitation-" + ++mNextId, inviter, roomId, inviteePlayerId);
        mPending.put(invitation.getInvitationId(), invitation);
        final OnInvitationReceivedListener listener = mListeners.get(inviteePlayerId);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInvitationReceived(invitation));
        }
    }

    /** Removes a pending invitation; gives its room's id, or null for one that is not pending. */
    public synchronized String take(String invitationId) {
        // Tells no listener of the removal, whereas the real service calls onInvitationRemoved
        // when an invitation goes away.
        Invitation invitation = mPending.remove(invitationId);
        return invitation == null ? null : invitation.mRoomId;
    }
}
