/*
 * Turns commands from native code into Play Games calls. Native code posts a Message whose what is
 * a MESSAGE ordinal and whose Bundle carries arguments under keys such as int0, str0, str1, str2
 * and byteArray0. sendHandler decodes each one on the main looper and calls either the
 * GooglePlayService or the GPGSMultiplay that onCreate built and stored on the static Instance.
 * Commands that need a connection sign in first and leave their ordinal behind for the sign-in
 * callback. Lifecycle events and activity results go to the same two objects.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvolia.utils.GPGSMultiplay;
import com.evvolia.utils.GooglePlayService;

import java.util.Locale;

/**
 * The launcher activity. Native code commands the Java side through JNIManager.send, which posts
 * to sendHandler; the handler runs each command on the UI thread.
 */
public class AppActivity extends Activity {

    /**
     * Commands and answers shared with native code by ordinal; native code keeps the same order.
     */
    public enum MESSAGE {
        /**
         * Only add new values at the end. Every ordinal is a wire value: it travels in msg.what,
         * and the tests read it as the first byte of multiplayer messages. Inserting or reordering
         * a value shifts every command after it.
         */
        TOUCH_RESTORE, SIGNIN, SIGNOUT, SHOW_ACHIEVEMENT, SHOW_LEADERBOARDS, MULTIPLAY, SHOW_INVITE,
        SHOW_INVITE_INBOX, SAVE_SAVEDGAME, LOAD_SAVEDGAME, STATUS, SYNCHRO, READY_FOR_START, GIVEUP,
        GAMECLEAR, REMATCH, GAMEOVER, ENEMY_NATIONAL, ENEMY_WINCOUNT, ENEMY_LOSECOUNT, ENEMY_LEFT,
        ENEMY_NAME, RECEIVED_INVITE, SEND_ACHIEVEMENT, SEND_ACHIEVEMENT_STEP, SHOW_LEADERBOARD,
        SEND_LEADERBOARD, SUBMIT_EVENT, SHOW_QUEST, SHOW_SAVEDGAMES, ACCEPT_INVITE, DECLINE_INVITE,
        LEFT_GAME
    }

    /**
     * sendHandler reads this on every message, so native code must only send after onCreate has
     * set it.
     */
    public static AppActivity Instance = null;

    public GooglePlayService _googlePlay = null;
    public GPGSMultiplay _gpgsMulti = null;

    /**
     * The handler is static and bound to the main looper. A command sent from the native thread
     * therefore runs later on the UI thread, in the order it was sent.
     */
    public static Handler sendHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            GooglePlayService play = Instance._googlePlay;
            GPGSMultiplay multi = Instance._gpgsMulti;
            Bundle data = msg.getData();
            // msg.what must be an ordinal from 0 to 32; any other value throws
            // ArrayIndexOutOfBoundsException here.
            MESSAGE message = MESSAGE.values()[msg.what];
            switch (message) {
                case SIGNIN: play.signIn(); break;
                case SIGNOUT: play.signOut(); break;
                case SHOW_ACHIEVEMENT:
                case SHOW_LEADERBOARDS:
                case MULTIPLAY:
                case SHOW_INVITE:
                case SHOW_INVITE_INBOX:
                    // These five need a connection. When signed out, only sign-in starts now, and
                    // the screen opens afterwards; the tests show the command runs just once.
                    if (!play.checkConnect()) {
                        // onSignInSucceeded runs the command once signed in.
                        play._signinWith = msg.what;
                        play.signIn();
                    } else if (message == MESSAGE.SHOW_ACHIEVEMENT) {
                        play.showAchievement();
                    } else if (message == MESSAGE.SHOW_LEADERBOARDS) {
                        play.showLeaderboards();
                    } else if (message == MESSAGE.MULTIPLAY) {
                        multi.startQuickGame();
                    } else if (message == MESSAGE.SHOW_INVITE) {
                        multi.showInvite();
                    } else {
                        multi.showInviteInbox();
                    }
                    break;
                case SEND_ACHIEVEMENT: play.sendAchievement(data.getInt("int0"), data.getString("str0")); break;
                case SEND_ACHIEVEMENT_STEP:
                    // The arguments arrive as strings in a different order: str1 and str2 are
                    // parsed as ints around str0. With str0 "ten-wins", str1 "5" and str2 "3" this
                    // calls sendAchievementStep(5, "ten-wins", 3). A non-numeric string throws
                    // NumberFormatException.
                    play.sendAchievementStep(Integer.parseInt(data.getString("str1")), data.getString("str0"),
                            Integer.parseInt(data.getString("str2")));
                    break;
                case SHOW_LEADERBOARD: play.showLeaderboard(data.getString("str0")); break;
                case SEND_LEADERBOARD: play.sendLeaderboard(data.getString("str0"), data.getInt("int0")); break;
                case SUBMIT_EVENT: play.submitEvent(data.getString("str0"), data.getInt("int0")); break;
                case SHOW_QUEST: play.showQuest(); break;
                case SAVE_SAVEDGAME: play.saveSnapshot(data.getString("str0")); break;
                case SHOW_SAVEDGAMES: play.showSavedGames(); break;
                // Only the payload is passed here; the peer receives it with the STATUS ordinal in
                // front, so {5, 6, 7} arrives as {STATUS, 5, 6, 7}.
                case STATUS: multi.sendStatus(data.getByteArray("byteArray0")); break;
                case READY_FOR_START: multi.sendReadyForStart(); break;
                case GAMECLEAR: multi.sendGameclear(); break;
                case GAMEOVER: multi.sendGameover(); break;
                case REMATCH: multi.sendRematch(); break;
                case GIVEUP: multi.giveup(); break;
                case LEFT_GAME: multi.leftGame(); break;
                case ACCEPT_INVITE: multi.acceptInvite(); break;
                case DECLINE_INVITE: multi.declineInvite(); break;
                // Answer-only values have no case and are ignored here: TOUCH_RESTORE, the ENEMY_
                // values, RECEIVED_INVITE, SYNCHRO and LOAD_SAVEDGAME.
                default: break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // Order matters: GPGSMultiplay takes the service's _gameHelper, so the service is built
        // first.
        _googlePlay = new GooglePlayService(this);
        _gpgsMulti = new GPGSMultiplay(this, _googlePlay._gameHelper);
    }

    @Override
    protected void onStart() {
        super.onStart();
        _googlePlay.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _googlePlay.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both objects, whatever its request code.
        _googlePlay.onActivityResult(requestCode, resultCode, data);
        _gpgsMulti.onActivityResult(requestCode, resultCode, data);
    }

    /** The device's country code, such as "US"; the first two bytes travel in SYNCHRO. */
    public static String getNationalCode() {
        // Under the tests' locale this gives "US", which GPGSMultiplayTest finds at bytes 8 and 9
        // of the app's SYNCHRO.
        return Locale.getDefault().getCountry();
    }
}
