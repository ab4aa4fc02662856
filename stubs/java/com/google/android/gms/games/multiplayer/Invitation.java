// Stand-in for Google Play Games services (not rebuilt): an invitation to a room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Play Games services, where Invitation is an interface, this stub is a class that parcels
 * itself as six strings, its inviter included.
 */
public class Invitation implements Parcelable {
    private final String mInvitationId;
    private final Participant mInviter;
    final String mRoomId;
    final String mInviteeId;

    Invitation(String invitationId, Participant inviter, String roomId, String inviteeId) {
        mInvitationId = invitationId;
        mInviter = inviter;
        mRoomId = roomId;
        mInviteeId = inviteeId;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public Participant getInviter() {
        return mInviter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {mInvitationId, mInviter.getParticipantId(), mInviter.getPlayerId(),
                mInviter.getDisplayName(), mRoomId, mInviteeId});
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        public Invitation createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            return new Invitation(s[0], new Participant(s[1], s[2], s[3]), s[4], s[5]);
        }

        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
