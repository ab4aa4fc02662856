/*
 * Plays the opponent with its own client: it can auto-match, invite, accept and send messages, and
 * it records what reaches it. Incoming message payloads go to received, and room events go to
 * heard as short lines such as "peer left", which tests poll from the main thread. room and
 * invitation are filled in by the callbacks, and they must be set before send or accept uses them.
 */
package com.evvolia.utils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import org.cocos2dx.cpp.AppActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The opponent's device: a second player of the Play Games stand-in that a test drives. */
class Peer implements RoomUpdateListener, RoomStatusUpdateListener, RealTimeMessageReceivedListener, OnInvitationReceivedListener {
    final GoogleApiClient client;
    /**
     * Both lists are wrapped with Collections.synchronizedList, so adds from callbacks and reads
     * from tests don't overlap.
     */
    final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    Room room;
    Invitation invitation;

    Peer(String playerId, String name) {
        client = new GoogleApiClient(playerId, name);
        // The peer connects at once and listens for invitations, so invitation is set whenever
        // another player invites this one.
        client.connect();
        Games.Invitations.registerInvitationListener(client, this);
    }

    private RoomConfig.Builder config() {
        return RoomConfig.builder(this).setMessageReceivedListener(this).setRoomStatusUpdateListener(this);
    }

    void quickMatch() {
        // Auto-match criteria of one minimum and one maximum other player, with no exclusive
        // bitmask.
        Games.RealTimeMultiplayer.create(client, config().setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).build());
    }

    void invite(String playerId) {
        Games.RealTimeMultiplayer.create(client, config().addPlayersToInvite(new ArrayList<>(List.of(playerId))).build());
    }

    void accept() {
        Games.RealTimeMultiplayer.join(client, config().setInvitationIdToAccept(invitation.getInvitationId()).build());
    }

    void send(byte... data) {
        // Sends to every participant except this one. room must already have been set by
        // onRoomCreated or onJoinedRoom.
        String me = room.getParticipantId(client.getPlayerId());
        for (String id : room.getParticipantIds()) {
            if (!id.equals(me)) {
                Games.RealTimeMultiplayer.sendReliableMessage(client, null, data, room.getRoomId(), id);
            }
        }
    }

    void send(AppActivity.MESSAGE type) {
        send((byte) type.ordinal());
    }

    /** This side's SYNCHRO in the 18-byte layout, from national code "KR", 7 wins and 4 losses. */
    void sendSynchro(int netVersion, int level, int mode, int mapLevel) {
        // The layout is: type, net version, level, three zero bytes, mode, map level, two country
        // bytes, then wins and losses as big-endian ints. With 7 and 4 the last two are 0,0,0,7
        // and 0,0,0,4, making 18 bytes in all.
        ByteBuffer data = ByteBuffer.allocate(18).put((byte) AppActivity.MESSAGE.SYNCHRO.ordinal()).put((byte) netVersion)
                .put((byte) level).put(new byte[3]).put((byte) mode).put((byte) mapLevel).put("KR".getBytes()).putInt(7).putInt(4);
        send(data.array());
    }

    /** How many messages of this type have arrived. */
    long count(AppActivity.MESSAGE type) {
        // Streaming over a synchronized list needs its lock held, because callbacks may add
        // entries while counting runs.
        synchronized (received) {
            // The first byte of every message is its MESSAGE ordinal.
            return received.stream().filter(m -> m[0] == type.ordinal()).count();
        }
    }

    boolean got(AppActivity.MESSAGE type) {
        return count(type) > 0;
    }

    /**
     * Only this callback and the ones that add to heard leave a trace; the others ignore their
     * events.
     */
    @Override public void onRealTimeMessageReceived(RealTimeMessage message) { received.add(message.getMessageData()); }
    @Override public void onInvitationReceived(Invitation invitation) { this.invitation = invitation; }
    @Override public void onInvitationRemoved(String invitationId) { }
    @Override public void onRoomCreated(int statusCode, Room room) { this.room = room; }
    @Override public void onJoinedRoom(int statusCode, Room room) { this.room = room; }
    @Override public void onLeftRoom(int statusCode, String roomId) { heard.add("left"); }
    @Override public void onRoomConnected(int statusCode, Room room) { heard.add("connected"); }
    @Override public void onRoomConnecting(Room room) { }
    @Override public void onRoomAutoMatching(Room room) { }
    @Override public void onPeerInvitedToRoom(Room room, List<String> ids) { }
    @Override public void onPeerDeclined(Room room, List<String> ids) { heard.add("declined"); }
    @Override public void onPeerJoined(Room room, List<String> ids) { }
    @Override public void onPeerLeft(Room room, List<String> ids) { heard.add("peer left"); }
    @Override public void onConnectedToRoom(Room room) { }
    @Override public void onDisconnectedFromRoom(Room room) { }
    @Override public void onPeersConnected(Room room, List<String> ids) { }
    @Override public void onPeersDisconnected(Room room, List<String> ids) { }
    @Override public void onP2PConnected(String participantId) { }
    @Override public void onP2PDisconnected(String participantId) { }
}
