/*
 * Builds AppActivity under Robolectric through create, start and resume, then checks that the
 * activity registers itself as AppActivity.Instance and that JNIManager reports the expected app
 * name.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evvolia.utils.JNIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsAndNamesTheApp() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.Instance);
        assertEquals("Tangram", JNIManager.getAppName());
    }
}
