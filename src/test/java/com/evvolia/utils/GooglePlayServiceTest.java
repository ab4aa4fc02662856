/*
 * Checks the sign-in, achievement, leaderboard, event, quest and cloud-save commands. Each test
 * sends commands the way native code does, pumps the main looper, and then checks three places:
 * the lines native heard, the screens started for result, and the Games data read back through the
 * same client. The cloud-save tests swap the AsyncTask executor for a PausedExecutorService, so a
 * load or save runs only when the test calls runAll. That exposes the order the service enforces
 * between loading a slot and writing it.
 */
package com.evvolia.utils;

import static org.cocos2dx.cpp.AppActivity.MESSAGE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

public class GooglePlayServiceTest extends GameTestBase {

    /**
     * Opens the slot without creating it and reads back what was last committed.
     */
    private String savedText(String name) throws Exception {
        return new String(Games.Snapshots.open(client, name, false).await().getSnapshot().getSnapshotContents().readFully());
    }

    private void commit(Snapshot slot, String text) {
        slot.getSnapshotContents().writeBytes(text.getBytes());
        Games.Snapshots.commitAndClose(client, slot, new SnapshotMetadataChange.Builder().build());
    }

    @Test
    public void signInTellsNativeAndLoadsTheCloudSave() {
        Snapshot slot = Games.Snapshots.open(client, "snapshotTemp", true).await().getSnapshot();
        // The slot is filled before sign-in, so the load that sign-in starts finds content.
        commit(slot, "{\"stage\":4}");

        send(SIGNIN);
        waitFor("LOAD_SAVEDGAME {\"stage\":4}");
        // Sign-in tells native three things in this order: touch is back, the player is signed in,
        // and then the loaded save.
        assertEquals(Arrays.asList("TOUCH_RESTORE", "SIGNIN", "LOAD_SAVEDGAME {\"stage\":4}"), ShadowJNIManager.heard());
        assertTrue(play.checkConnect());
    }

    @Test
    public void refusedSignInSignsOutAndDropsThePendingCommand() {
        client.refuseSignIn = true;
        // A refused sign-in started by a pending command reports SIGNOUT and resets _signinWith to
        // 0, so the next sign-in opens no achievements screen.
        send(SHOW_ACHIEVEMENT);
        runFor(50);
        assertEquals(Arrays.asList("TOUCH_RESTORE", "SIGNOUT"), ShadowJNIManager.heard());
        assertEquals(0, play._signinWith);

        client.refuseSignIn = false;
        signIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void commandWhileSignedOutSignsInFirstThenRunsOnce() {
        send(SHOW_LEADERBOARDS);
        waitFor("LOAD_SAVEDGAME ");
        // The command runs only after the load line; request code 3 is the all-leaderboards
        // screen.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", screen(3).intent.getAction());

        send(SIGNOUT);
        // The later sign-in starts nothing, which shows the pending command ran only once.
        signIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signOutTellsNativeAndStopsConnectedCommands() {
        signIn();
        send(SIGNOUT);
        send(SHOW_LEADERBOARD);
        // After sign-out, neither leaderboard command reaches Games and no screen opens.
        JNIManager.send(SEND_LEADERBOARD.ordinal(), "board", 10);
        runFor(50);
        assertEquals(Collections.singletonList("SIGNOUT"), ShadowJNIManager.heard());
        assertFalse(play.checkConnect());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(Games.Leaderboards.getBestScore(client, "board"));
    }

    @Test
    public void achievementsUnlockAndStep() {
        signIn();
        send(SHOW_ACHIEVEMENT);
        // Each unlock is reported back as callbackAchievement with the number passed, even when it
        // is repeated.
        JNIManager.send(SEND_ACHIEVEMENT.ordinal(), "first-win", 4);
        JNIManager.send(SEND_ACHIEVEMENT.ordinal(), "first-win", 4);
        // Step calls on ten-wins with 3 and then 0 leave it at 3 steps and report nothing. The
        // step call on first-win reports its parsed number, 6.
        JNIManager.send(SEND_ACHIEVEMENT_STEP.ordinal(), "ten-wins", "5", "3");
        JNIManager.send(SEND_ACHIEVEMENT_STEP.ordinal(), "ten-wins", "5", "0");
        JNIManager.send(SEND_ACHIEVEMENT_STEP.ordinal(), "first-win", "6", "2");
        runFor(50);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen(1).intent.getAction());
        assertEquals(Arrays.asList("callbackAchievement 4", "callbackAchievement 4", "callbackAchievement 6"), ShadowJNIManager.heard());
        assertEquals(3, Games.Achievements.getSteps(client, "ten-wins"));
    }

    @Test
    public void leaderboardsShowAndKeepTheBestScore() {
        signIn();
        JNIManager.send(SHOW_LEADERBOARD.ordinal(), "board");
        // The screens open as 2 then 3, and screen pops the newest first, so 3 is checked before
        // 2.
        send(SHOW_LEADERBOARDS);
        JNIManager.send(SEND_LEADERBOARD.ordinal(), "board", 50);
        // The lower score of 30 does not replace 50.
        JNIManager.send(SEND_LEADERBOARD.ordinal(), "board", 30);
        runFor(50);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", screen(3).intent.getAction());
        assertEquals("board", screen(2).intent.getStringExtra("leaderboard"));
        assertEquals(Long.valueOf(50), Games.Leaderboards.getBestScore(client, "board"));
    }

    @Test
    public void eventsCountAndQuestsShow() {
        signIn();
        JNIManager.send(SUBMIT_EVENT.ordinal(), "stage-clear", 2);
        JNIManager.send(SUBMIT_EVENT.ordinal(), "stage-clear", 3);
        send(SHOW_QUEST);
        runFor(50);
        // Event counts add up, 2 + 3 = 5. After sign-out, the submit of 4 is dropped.
        assertEquals(5, Games.Events.getCount(client, "stage-clear"));
        assertEquals("com.google.android.gms.games.SHOW_QUESTS", screen(8).intent.getAction());

        send(SIGNOUT);
        JNIManager.send(SUBMIT_EVENT.ordinal(), "stage-clear", 4);
        runFor(50);
        assertEquals(5, Games.Events.getCount(client, "stage-clear"));
    }

    @Test
    public void cloudSaveWaitsForTheLoadThenWrites() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        send(SIGNIN);
        // This save is sent while the sign-in load is still queued on the paused executor. It is
        // dropped, and the slot is still empty after the load.
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"early\":1}");
        runFor(50);
        background.runAll();
        waitFor("LOAD_SAVEDGAME ");
        assertEquals("", savedText("snapshotTemp"));

        // A null save queues no task: runAll below reports a single task, the write of stage 5.
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), (String) null);
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"stage\":5}");
        runFor(50);
        assertEquals(1, background.runAll());
        waitFor("SAVE_SAVEDGAME");
        assertEquals("{\"stage\":5}", savedText("snapshotTemp"));
    }

    @Test
    public void savedGamesScreenPicksTheSlot() throws Exception {
        signIn();
        send(SHOW_SAVEDGAMES);
        runFor(50);
        IntentForResult savedGames = screen(4);
        Snapshot slot = Games.Snapshots.open(client, "slot-2", true).await().getSnapshot();
        commit(slot, "{\"stage\":2}");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Returning a slot's metadata from the saved-games screen, request code 4, switches
        // currentSaveName at once and starts loading that slot.
        shadowOf(activity).receiveResult(savedGames.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", slot.getMetadata()));
        assertEquals("slot-2", play.currentSaveName);
        // The picked slot is loaded before a save may write it.
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"stage\":7}");
        runFor(50);
        background.runAll();
        waitFor("LOAD_SAVEDGAME {\"stage\":2}");
        // The early save was dropped, so slot-2 still holds stage 2 until the second save.
        assertEquals("{\"stage\":2}", savedText("slot-2"));
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"stage\":7}");
        runFor(50);
        background.runAll();
        waitFor("SAVE_SAVEDGAME");
        assertEquals("{\"stage\":7}", savedText("slot-2"));

        // SNAPSHOT_NEW instead makes a new name made of the snapshotTemp- prefix and a suffix.
        shadowOf(activity).receiveResult(savedGames.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        assertTrue(play.currentSaveName, play.currentSaveName.matches("snapshotTemp-[0-9a-c]+"));
    }

    @Test
    public void reconnectRequiredFromAServiceScreenDisconnects() {
        signIn();
        send(SHOW_ACHIEVEMENT);
        runFor(50);
        // Result code 10001 from a service screen disconnects and tells native SIGNOUT.
        shadowOf(activity).receiveResult(screen(1).intent, 10001, null);
        assertEquals(Collections.singletonList("SIGNOUT"), ShadowJNIManager.heard());
        assertFalse(play.checkConnect());
    }

    @Test
    public void openResultsResolveByStatus() throws Exception {
        Snapshot older = new Snapshot(new SnapshotMetadata("s", 1000), new byte[0]);
        // Statuses 0 and 4002 hand back the opened snapshot, and status 4000 gives null; the last
        // argument is 0 in every call here.
        assertSame(older, play.processSnapshotOpenResult(new OpenSnapshotResult(0, older, null, null), 0));
        assertSame(older, play.processSnapshotOpenResult(new OpenSnapshotResult(4002, older, null, null), 0));
        assertNull(play.processSnapshotOpenResult(new OpenSnapshotResult(4000, null, null, null), 0));

        // A conflict keeps the newer version, whichever side it is on, and ends, so saving works.
        conflict("{\"stage\":1}", "{\"stage\":2}");
        // Sign-in resolves the conflict with stage 2, the later commit, and the slot then accepts
        // a normal save.
        send(SIGNIN);
        waitFor("LOAD_SAVEDGAME {\"stage\":2}");
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"stage\":3}");
        waitFor("SAVE_SAVEDGAME");
        assertEquals("{\"stage\":3}", savedText("snapshotTemp"));

        OpenSnapshotResult open = conflict("{\"stage\":4}", "{\"stage\":5}");
        // Here the sides are swapped, with the conflicting snapshot passed first. Stage 5 still
        // wins and is also written back to the slot.
        Snapshot kept = play.processSnapshotOpenResult(new OpenSnapshotResult(4004, open.getConflictingSnapshot(), open.getSnapshot(), open.getConflictId()), 0);
        assertEquals("{\"stage\":5}", new String(kept.getSnapshotContents().readFully()));
        assertEquals("{\"stage\":5}", savedText("snapshotTemp"));
    }

    /** Two copies of the slot, opened together as on two devices, both committed: the second conflicts. */
    private OpenSnapshotResult conflict(String first, String second) {
        // Both copies are opened before either is committed, so the second commit conflicts and
        // the reopen reports status 4004.
        Snapshot one = Games.Snapshots.open(client, "snapshotTemp", true).await().getSnapshot();
        Snapshot two = Games.Snapshots.open(client, "snapshotTemp", true).await().getSnapshot();
        commit(one, first);
        commit(two, second);
        OpenSnapshotResult open = Games.Snapshots.open(client, "snapshotTemp", false).await();
        assertEquals(4004, open.getStatus().getStatusCode());
        return open;
    }

    @Test
    public void restartWaitsForAFreshLoadBeforeSaving() throws Exception {
        signIn();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // After a stop and start, a save sent before the fresh load is dropped. The only queued
        // task is that load, and the slot stays empty.
        controller.stop().start();
        JNIManager.send(SAVE_SAVEDGAME.ordinal(), "{\"stage\":6}");
        runFor(50);
        assertEquals(1, background.runAll());
        waitFor("LOAD_SAVEDGAME ");
        assertEquals("", savedText("snapshotTemp"));
    }
}
