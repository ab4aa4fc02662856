/*
 * Drives real-time matches end to end. The activity plays one side through native commands sent
 * with JNIManager, and a Peer plays the other side through the same Games API. What the app tells
 * native appears as lines in ShadowJNIManager.heard, and what it sends the opponent appears in
 * Peer.received. Each test acts on one side and then waits for the effect on the other. The
 * helpers build on each other: quickMatch meets the peer, startMatch also signs in and closes the
 * waiting room, and playGame completes the SYNCHRO swap until the game runs.
 */
package com.evvolia.utils;

import static org.cocos2dx.cpp.AppActivity.MESSAGE.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPGSMultiplayTest extends GameTestBase {
    private Peer peer;

    /**
     * This runs after GameTestBase.startApp, which resets ShadowJNIManager, so these values
     * survive into each test. Net version 5, mode 2 and map level 3 end up in the app's SYNCHRO.
     */
    @Before
    public void meetPeer() {
        peer = new Peer("player-peer", "Peer");
        ShadowJNIManager.networkVersion = 5;
        ShadowJNIManager.mode = 2;
        ShadowJNIManager.mapLevel = 3;
    }

    /** A quick match that the peer joins; gives the waiting room. */
    private IntentForResult quickMatch() {
        // Clearing here lets a test that plays a second match wait again for ENEMY_NAME,
        // ENEMY_LEFT or TOUCH_RESTORE, instead of finding the line left over from the first match.
        ShadowJNIManager.heard.clear();
        send(MULTIPLAY);
        runFor(20);
        peer.quickMatch();
        waitFor("ENEMY_NAME Peer");
        return screen(5);
    }

    /** Signs in, meets the peer and closes the waiting room: the app has sent its SYNCHRO. */
    private void startMatch() {
        signIn();
        shadowOf(activity).receiveResult(quickMatch().intent, Activity.RESULT_OK, null);
        // From here on, the app's SYNCHRO is the first entry of peer.received; other tests read it
        // with get(0).
        waitUntil(() -> peer.got(SYNCHRO), "the app's SYNCHRO");
    }

    private void playGame() {
        startMatch();
        // The peer matches the app's version 5 and mode 2 and sends level 127 and map level 9; the
        // game then starts on the app's map level 3.
        peer.sendSynchro(5, 127, 2, 9);
        waitFor("gameStart 3");
        // The in-match tests also need the _playing flag, not only the gameStart line.
        waitUntil(() -> activity._gpgsMulti._playing, "the game running");
    }

    /**
     * Counts exact repeats of a native line, for tests that see the same start twice.
     */
    private long count(String line) {
        return ShadowJNIManager.heard().stream().filter(line::equals).count();
    }

    @Test
    public void quickMatchSwapsSynchroAndStartsTheGame() {
        ShadowJNIManager.winCount = 300;
        ShadowJNIManager.loseCount = 2;
        startMatch();
        // A progress dialog is showing at this point, before the peer's SYNCHRO has arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        byte[] synchro = peer.received.get(0);
        // Byte 0 is the message type and byte 1 the net version. Bytes 2 to 5 hold the level and
        // padding and are not checked.
        assertArrayEquals(new byte[] {(byte) SYNCHRO.ordinal(), 5}, Arrays.copyOf(synchro, 2));
        // Bytes 6 to 17 trace as mode 2, map level 3 and country "US". Then comes the big-endian
        // win count 0,0,1,44, which is 256 + 44 = 300, and the lose count 2, matching the values
        // set above and in meetPeer.
        assertArrayEquals(new byte[] {2, 3, 'U', 'S', 0, 0, 1, 44, 0, 0, 0, 2}, Arrays.copyOfRange(synchro, 6, 18));

        peer.sendSynchro(5, 127, 2, 9);
        waitFor("gameStart 3");
        List<String> heard = ShadowJNIManager.heard();
        // The peer's KR, 7 wins and 4 losses reach native in this order, and gameStart comes only
        // after all three.
        assertEquals(Arrays.asList("ENEMY_NATIONAL KR", "ENEMY_WINCOUNT 7", "ENEMY_LOSECOUNT 4", "gameStart 3"),
                heard.subList(heard.indexOf("ENEMY_NATIONAL KR"), heard.indexOf("gameStart 3") + 1));
    }

    @Test
    public void mismatchedVersionOrModeLeavesTheRoom() {
        startMatch();
        // Net version 6 against the app's 5 makes the app leave the room, which the peer sees as
        // "peer left".
        peer.sendSynchro(6, 127, 2, 9);
        waitUntil(() -> peer.heard.contains("peer left"), "the app leaving on another net version");

        peer.heard.clear();
        shadowOf(activity).receiveResult(quickMatch().intent, Activity.RESULT_OK, null);
        waitUntil(() -> peer.count(SYNCHRO) == 2, "the app's second SYNCHRO");
        // Mode 4 against the app's 2 also makes it leave; neither mismatch ever produces
        // gameStart.
        peer.sendSynchro(5, 127, 4, 9);
        waitUntil(() -> peer.heard.contains("peer left"), "the app leaving on another mode");
        assertFalse(ShadowJNIManager.heard().toString().contains("gameStart"));
    }

    @Test
    public void easyModeOnEitherSideStartsAtMapLevelOne() {
        startMatch();
        // Mode 8 from the peer is not treated as a mismatch. The game starts at map level 1, not
        // the app's 3 or the peer's 9.
        peer.sendSynchro(5, 127, 8, 9);
        waitFor("gameStart 1");
    }

    @Test
    public void largerRandomLevelTakesTheOthersMapAndShortSynchroIsDropped() {
        startMatch();
        // A 17-byte copy of the app's own SYNCHRO, one byte short of the layout, is ignored, and
        // no enemy counts reach native.
        peer.send(Arrays.copyOf(peer.received.get(0), 17));
        runFor(300);
        assertFalse(ShadowJNIManager.heard().contains("ENEMY_WINCOUNT 7"));
        // These are the same values as in playGame, except level -128 in place of 127, and they
        // switch the start to the peer's map level 9.
        peer.sendSynchro(5, -128, 2, 9);
        waitFor("gameStart 9");
    }

    @Test
    public void inMatchMessagesReachTheOtherSide() {
        playGame();
        // The payload reaches the peer as a STATUS message. It is checked below at
        // received.get(1), because entry 0 is the SYNCHRO.
        JNIManager.send(new byte[] {5, 6, 7});
        // An incoming STATUS reaches native without its type byte, as "receiveByte [9, 8]".
        peer.send((byte) STATUS.ordinal(), (byte) 9, (byte) 8);
        for (AppActivity.MESSAGE message : new AppActivity.MESSAGE[] {READY_FOR_START, GAMECLEAR, GAMEOVER, GIVEUP}) {
            send(message);
            peer.send(message);
        }
        // An invitation from a third player during play shows the INVITED_FRIEND toast, and
        // nothing about it reaches native.
        new Peer("player-third", "Third").invite(Games.Players.getCurrentPlayerId(client));
        runFor(50);
        assertArrayEquals(new byte[] {(byte) STATUS.ordinal(), 5, 6, 7}, peer.received.get(1));
        assertTrue(ShadowJNIManager.heard().containsAll(Arrays.asList("receiveByte [9, 8]", "READY_FOR_START", "GAMECLEAR", "GAMEOVER", "GIVEUP")));
        assertTrue(peer.got(READY_FOR_START) && peer.got(GAMECLEAR) && peer.got(GAMEOVER) && peer.got(GIVEUP));
        assertEquals("INVITED_FRIEND", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowJNIManager.heard().contains("RECEIVED_INVITE Third"));
    }

    @Test
    public void rematchStartsANewGameAndLeftGameGivesUp() {
        playGame();
        // Once both sides have sent REMATCH, the app sends a second SYNCHRO. The peer's answer
        // starts a second game on map level 3, which count detects because the first gameStart
        // line is still in heard.
        send(REMATCH);
        peer.send(REMATCH);
        waitUntil(() -> peer.count(SYNCHRO) == 2, "the app's rematch SYNCHRO");
        peer.sendSynchro(5, 127, 2, 9);
        waitUntil(() -> count("gameStart 3") == 2, "a second game");

        // LEFT_GAME sends GIVEUP to the peer and leaves the room.
        send(LEFT_GAME);
        waitUntil(() -> peer.heard.contains("peer left"), "the app leaving");
        assertTrue(peer.got(GIVEUP));
    }

    @Test
    public void peerLeavingOrDisconnectingReachesNative() {
        playGame();
        // Two cases both reach native as ENEMY_LEFT: the peer leaving the room, and, in the second
        // match, the peer dropping its whole connection.
        Games.RealTimeMultiplayer.leave(peer.client, peer, peer.room.getRoomId());
        waitFor("ENEMY_LEFT");

        shadowOf(activity).receiveResult(quickMatch().intent, Activity.RESULT_OK, null);
        waitUntil(() -> peer.count(SYNCHRO) == 2, "the app's second SYNCHRO");
        peer.client.disconnect();
        waitFor("ENEMY_LEFT");
    }

    @Test
    public void leavingTheWaitingRoomRestoresTouch() {
        signIn();
        // Cancelling the waiting room and leaving it with RESULT_LEFT_ROOM both give touch back to
        // native and leave the room.
        shadowOf(activity).receiveResult(quickMatch().intent, Activity.RESULT_CANCELED, null);
        waitFor("TOUCH_RESTORE");
        waitUntil(() -> peer.heard.contains("peer left"), "the app leaving on cancel");

        peer.heard.clear();
        shadowOf(activity).receiveResult(quickMatch().intent, GamesActivityResultCodes.RESULT_LEFT_ROOM, null);
        waitFor("TOUCH_RESTORE");
        waitUntil(() -> peer.heard.contains("peer left"), "the app leaving the waiting room");
    }

    @Test
    public void invitingPickedPlayersMakesTheirRoom() {
        signIn();
        send(SHOW_INVITE);
        runFor(20);
        // The player picker, request code 6, returns the picked ids under Games.EXTRA_PLAYER_IDS,
        // and the app creates a room that invites them.
        Intent picked = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("player-peer")));
        shadowOf(activity).receiveResult(screen(6).intent, Activity.RESULT_OK, picked);
        runFor(20);
        // The invitation names the app's signed-in player as the inviter.
        assertEquals("Local Player", peer.invitation.getInviter().getDisplayName());
        // Once the peer accepts, native hears its name and the waiting room opens.
        peer.accept();
        waitFor("ENEMY_NAME Peer");
        screen(5);
    }

    @Test
    public void inboxJoinsThePickedInvitation() {
        signIn();
        peer.invite(Games.Players.getCurrentPlayerId(client));
        waitFor("RECEIVED_INVITE Peer");
        send(SHOW_INVITE_INBOX);
        runFor(20);
        // Request code 7 is the invitation inbox.
        IntentForResult inbox = screen(7);
        shadowOf(activity).receiveResult(inbox.intent, Activity.RESULT_CANCELED, null);
        // signIn cleared heard, so only the invitation line and the TOUCH_RESTORE from the cancel
        // are present.
        assertEquals(Arrays.asList("RECEIVED_INVITE Peer", "TOUCH_RESTORE"), ShadowJNIManager.heard());

        // The inbox intent carries the pending invitations, and returning one under
        // EXTRA_INVITATION joins its room.
        Invitation invitation = inbox.intent.<Invitation>getParcelableArrayListExtra("invitations").get(0);
        shadowOf(activity).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
        waitUntil(() -> peer.heard.contains("connected"), "the peer's room connecting");
        screen(5);
    }

    @Test
    public void receivedInvitationIsDeclinedOrAccepted() {
        signIn();
        peer.invite(Games.Players.getCurrentPlayerId(client));
        waitFor("RECEIVED_INVITE Peer");
        // Decline and then accept the same invitation. Only the decline reaches the peer, and the
        // later accept starts no waiting room.
        send(DECLINE_INVITE);
        send(ACCEPT_INVITE);
        runFor(50);
        assertEquals(Arrays.asList("declined"), peer.heard);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An invitation whose room is gone fails to join: the wait dialog closes and touch returns.
        Peer gone = new Peer("player-gone", "Gone");
        gone.invite(Games.Players.getCurrentPlayerId(client));
        waitFor("RECEIVED_INVITE Gone");
        Games.RealTimeMultiplayer.leave(gone.client, gone, gone.room.getRoomId());
        send(ACCEPT_INVITE);
        waitFor("TOUCH_RESTORE");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A fresh invitation after the failed join is still accepted: the room connects and native
        // gets the enemy's name.
        Peer second = new Peer("player-second", "Second");
        second.invite(Games.Players.getCurrentPlayerId(client));
        waitFor("RECEIVED_INVITE Second");
        send(ACCEPT_INVITE);
        waitFor("ENEMY_NAME Second");
        assertTrue(second.heard.contains("connected"));
    }
}
