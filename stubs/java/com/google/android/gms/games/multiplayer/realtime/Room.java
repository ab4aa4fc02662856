// Stand-in for Google Play Games services (not rebuilt): a room of the multiplayer stand-in, with
// the players in it.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Room {
    static final class Member {
        final Participant participant;
        final RoomConfig config;

        Member(Participant participant, RoomConfig config) {
            this.participant = participant;
            this.config = config;
        }
    }

    private final String mRoomId;
    final int mCapacity;
    final boolean mAutoMatch;
    boolean mConnected = false;
    final List<Member> mMembers = new CopyOnWriteArrayList<>();

    Room(String roomId, int capacity, boolean autoMatch) {
        mRoomId = roomId;
        mCapacity = capacity;
        mAutoMatch = autoMatch;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public ArrayList<Participant> getParticipants() {
        ArrayList<Participant> participants = new ArrayList<>();
        for (Member member : mMembers) {
            participants.add(member.participant);
        }
        return participants;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Member member : mMembers) {
            ids.add(member.participant.getParticipantId());
        }
        return ids;
    }

    /**
     * This lookup and getParticipantId both go through find, so each takes a player id or a
     * participant id; the real Room matches only the kind of id its parameter names.
     */
    public Participant getParticipant(String participantId) {
        Member member = find(participantId);
        return member == null ? null : member.participant;
    }

    public String getParticipantId(String playerId) {
        Member member = find(playerId);
        return member == null ? null : member.participant.getParticipantId();
    }

    /** The member with this participant id or player id. */
    Member find(String id) {
        for (Member member : mMembers) {
            if (id.equals(member.participant.getParticipantId()) || id.equals(member.participant.getPlayerId())) {
                return member;
            }
        }
        return null;
    }
}
