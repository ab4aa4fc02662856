// Stand-in for Google Play Games services' real-time multiplayer (a game server, not rebuilt).
// Rooms are kept in memory for the process. create() with auto-match criteria enters an open
// auto-match room of another player, or opens one; create() with players to invite hands each an
// invitation; join() enters an invitation's room. Once a room is full, everyone in it hears of the
// others and of the connection. Messages and callbacks reach the listeners on the main thread.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeMultiplayer {
    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Map<String, Room> mRooms = new HashMap<>();
    private int mNextId = 0;

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM").putExtra("room", room.getRoomId())
                .putExtra("min_participants_to_start", minParticipantsToStart);
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers);
    }

    /**
     * Ignores the minimum auto-match count and the exclusive bit mask; the real matcher uses the
     * mask to pair players by role.
     */
    public synchronized void create(GoogleApiClient client, final RoomConfig config) {
        Bundle autoMatch = config.mAutoMatchCriteria;
        Room room = null;
        if (autoMatch != null && config.mInvitees.isEmpty()) {
            for (Room open : mRooms.values()) {
                if (open.mAutoMatch && !open.mConnected && open.find(client.getPlayerId()) == null) {
                    room = open;
                    break;
                }
            }
        }
        if (room == null) {
            int opponents = config.mInvitees.size() + (autoMatch == null ? 0 : autoMatch.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
            room = new Room("room-" + ++mNextId, 1 + opponents, autoMatch != null);
            mRooms.put(room.getRoomId(), room);
        }
        Participant me = enter(room, client, config);
        final Room created = room;
        post(() -> config.mRoomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, created));
        for (String invitee : config.mInvitees) {
            Games.Invitations.send(room.getRoomId(), me, invitee);
        }
        connectWhenFull(room);
    }

    public synchronized void join(GoogleApiClient client, final RoomConfig config) {
        final Room room = mRooms.get(Games.Invitations.take(config.mInvitationId));
        if (room == null) {
            post(() -> config.mRoomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_NOT_IN_ROOM, null));
            return;
        }
        enter(room, client, config);
        post(() -> config.mRoomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room));
        connectWhenFull(room);
    }

    public synchronized void declineInvitation(GoogleApiClient client, String invitationId) {
        final Room room = mRooms.get(Games.Invitations.take(invitationId));
        if (room != null) {
            final List<String> decliner = Collections.singletonList(client.getPlayerId());
            for (final Room.Member member : room.mMembers) {
                post(() -> member.config.mRoomStatusUpdateListener.onPeerDeclined(room, decliner));
            }
        }
    }

    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        Room room = mRooms.get(roomId);
        final boolean left = room != null && remove(room, client, false);
        post(() -> listener.onLeftRoom(left ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_NOT_IN_ROOM, roomId));
    }

    /** A player whose client disconnected drops out of every room it is in. */
    public synchronized void dropPlayer(GoogleApiClient client) {
        for (Room room : new ArrayList<>(mRooms.values())) {
            remove(room, client, true);
        }
    }

    /**
     * Has no size limit and no connection check; the real call refuses messages longer than
     * Multiplayer.MAX_RELIABLE_MESSAGE_LEN and returns a failure code instead of a token.
     */
    public synchronized int sendReliableMessage(GoogleApiClient client, final ReliableMessageSentCallback callback,
            byte[] messageData, String roomId, final String recipientParticipantId) {
        Room room = mRooms.get(roomId);
        // Takes a player id as well as a participant id for the recipient; the real call looks
        // only at participant ids.
        final Room.Member to = room == null || room.find(client.getPlayerId()) == null ? null : room.find(recipientParticipantId);
        final int token = ++mNextId;
        if (to != null) {
            final RealTimeMessage message = new RealTimeMessage(messageData.clone());
            post(() -> to.config.mMessageReceivedListener.onRealTimeMessageReceived(message));
        }
        if (callback != null) {
            final int status = to != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_NOT_IN_ROOM;
            post(() -> callback.onRealTimeMessageSent(status, token, recipientParticipantId));
        }
        return token;
    }

    private Participant enter(Room room, GoogleApiClient client, RoomConfig config) {
        Participant participant = new Participant("p-" + ++mNextId, client.getPlayerId(), client.getDisplayName());
        room.mMembers.add(new Room.Member(participant, config));
        return participant;
    }

    private void connectWhenFull(final Room room) {
        if (room.mMembers.size() < room.mCapacity) {
            return;
        }
        room.mConnected = true;
        for (Room.Member member : room.mMembers) {
            member.participant.setConnectedToRoom(true);
        }
        for (final Room.Member member : room.mMembers) {
            final List<String> others = room.getParticipantIds();
            others.remove(member.participant.getParticipantId());
            // Only these four callbacks are sent; onRoomConnecting, onRoomAutoMatching,
            // onPeerInvitedToRoom and the P2P callbacks, which the real service also sends, never
            // come from this stub.
            post(() -> {
                RoomStatusUpdateListener status = member.config.mRoomStatusUpdateListener;
                status.onPeerJoined(room, others);
                status.onConnectedToRoom(room);
                status.onPeersConnected(room, others);
                member.config.mRoomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
            });
        }
    }

    private boolean remove(final Room room, GoogleApiClient client, final boolean disconnected) {
        final Room.Member gone = room.find(client.getPlayerId());
        if (gone == null) {
            return false;
        }
        room.mMembers.remove(gone);
        gone.participant.setConnectedToRoom(false);
        if (room.mMembers.isEmpty()) {
            mRooms.remove(room.getRoomId());
        }
        final List<String> goneIds = Collections.singletonList(gone.participant.getParticipantId());
        for (final Room.Member member : room.mMembers) {
            final RoomStatusUpdateListener status = member.config.mRoomStatusUpdateListener;
            post(() -> {
                if (disconnected) {
                    status.onPeersDisconnected(room, goneIds);
                } else {
                    status.onPeerLeft(room, goneIds);
                }
            });
        }
        if (disconnected) {
            post(() -> gone.config.mRoomStatusUpdateListener.onDisconnectedFromRoom(room));
        }
        return true;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
