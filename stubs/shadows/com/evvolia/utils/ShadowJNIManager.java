// Stand-in for the cocos2d-x engine and the game's native code (not rebuilt): answers JNIManager's
// native methods under Robolectric. It records and logs what native hears, and answers from game
// state that a test or the start sets; getStr gives back its key.
package com.evvolia.utils;

import android.util.Log;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(JNIManager.class)
public class ShadowJNIManager {
    /** What native heard, in order, such as "SIGNIN", "ENEMY_NAME Peer" or "gameStart 1". */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    public static int mode, mapLevel, winCount, loseCount, networkVersion;

    /** Forgets what native heard and clears the game state; tests call it first. */
    public static void reset() {
        heard.clear();
        mode = mapLevel = winCount = loseCount = networkVersion = 0;
    }

    public static List<String> heard() {
        synchronized (heard) {
            return new ArrayList<>(heard);
        }
    }

    private static void hear(String line) {
        Log.i("native", line);
        heard.add(line);
    }

    private static String name(int type) {
        return AppActivity.MESSAGE.values()[type].name();
    }

    @Implementation protected static int getMode() { return mode; }
    @Implementation protected static int getMapLevel() { return mapLevel; }
    @Implementation protected static int getWinCount() { return winCount; }
    @Implementation protected static int getLoseCount() { return loseCount; }
    @Implementation protected static int getNetworkVersion() { return networkVersion; }
    @Implementation protected static String getStr(String key) { return key; }

    @Implementation protected static void receive(int type) { hear(name(type)); }
    @Implementation protected static void receiveByte(byte[] byteArray) { hear("receiveByte " + Arrays.toString(byteArray)); }
    @Implementation protected static void receiveInt(int type, int intValue) { hear(name(type) + " " + intValue); }
    @Implementation protected static void receiveChar(int type, String charValue) { hear(name(type) + " " + charValue); }
    @Implementation protected static void callbackAchievement(int type) { hear("callbackAchievement " + type); }
    @Implementation protected static void gameStart(int mode) { hear("gameStart " + mode); }
}
