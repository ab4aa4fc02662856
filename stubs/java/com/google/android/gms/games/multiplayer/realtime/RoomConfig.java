// Stand-in for Google Play Games services (not rebuilt): how a room is made or joined, and who
// hears of it.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public class RoomConfig {
    final RoomUpdateListener mRoomUpdateListener;
    RoomStatusUpdateListener mRoomStatusUpdateListener;
    RealTimeMessageReceivedListener mMessageReceivedListener;
    String mInvitationId;
    final ArrayList<String> mInvitees = new ArrayList<>();
    Bundle mAutoMatchCriteria;

    private RoomConfig(RoomUpdateListener listener) {
        mRoomUpdateListener = listener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static final class Builder {
        private final RoomConfig mConfig;

        private Builder(RoomConfig config) {
            mConfig = config;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mConfig.mRoomStatusUpdateListener = listener;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mConfig.mMessageReceivedListener = listener;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mConfig.mInvitationId = invitationId;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mConfig.mInvitees.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mConfig.mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        /**
         * Hands back the same object the setters keep changing, so setter calls made after build()
         * still alter it; the real build() makes a separate config.
         */
        public RoomConfig build() {
            return mConfig;
        }
    }
}
