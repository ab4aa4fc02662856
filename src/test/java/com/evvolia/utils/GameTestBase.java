/*
 * Sets up every test on a fresh activity and provides the shared tools. send posts a MESSAGE
 * ordinal through JNIManager, as native code would. The wait helpers pump the main looper until a
 * condition holds, and screen pops a started activity to check its request code. Tests must pump
 * with runFor or waitUntil after sending, because the handler only runs on the main looper.
 */
package com.evvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.function.BooleanSupplier;

/** Starts AppActivity on a fresh Play Games stand-in and drives it the way native code does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    protected GooglePlayService play;
    protected GoogleApiClient client;

    @Before
    public void startApp() {
        // Both resets happen before the activity exists, so no player, room, save or heard line
        // leaks in from an earlier test. setup() then runs onCreate, onStart and onResume.
        Games.reset();
        ShadowJNIManager.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        play = activity._googlePlay;
        client = play._gameHelper.getApiClient();
    }

    protected static void send(AppActivity.MESSAGE message) {
        JNIManager.send(message.ordinal());
    }

    protected void signIn() {
        send(AppActivity.MESSAGE.SIGNIN);
        // With no save content, the load line ends in a single space. Clearing heard after it lets
        // tests assert only what follows sign-in.
        waitFor("LOAD_SAVEDGAME ");
        ShadowJNIManager.heard.clear();
    }

    /** Runs the main thread until native has heard the line. */
    protected void waitFor(String line) {
        waitUntil(() -> ShadowJNIManager.heard().contains(line), line);
    }

    protected void waitUntil(BooleanSupplier condition, String what) {
        // Gives up after five seconds and fails with everything native has heard so far.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("never: " + what + "; native heard " + ShadowJNIManager.heard(), System.currentTimeMillis() < end);
            runFor(20);
        }
    }

    /** Runs the main thread for a while, so background work has its chance to show. */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while pumps at least once, even for zero milliseconds. The sleep lets background
        // threads make progress between pumps, and the final idle runs anything they posted near
        // the end.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the app started last, checked against its request code. */
    protected IntentForResult screen(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // -1 stands for nothing started, so the assertion fails showing the expected code instead
        // of throwing a NullPointerException.
        assertEquals(requestCode, started == null ? -1 : started.requestCode);
        return started;
    }
}
