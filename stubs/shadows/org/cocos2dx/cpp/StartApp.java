// Stand-in for the cocos2d-x host (not rebuilt): starts AppActivity under Robolectric through
// create, start and resume, signs in as the game would, and prints what native hears.
// Run: mvn -B -ntp test -Dtest=StartApp
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvolia.utils.JNIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).create().start().resume().visible();
        System.out.println("getAppName() = " + JNIManager.getAppName());
        ShadowLog.stream = System.out;
        JNIManager.send(AppActivity.MESSAGE.SIGNIN.ordinal());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
