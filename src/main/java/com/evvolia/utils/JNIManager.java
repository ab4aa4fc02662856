/*
 * Bridges Java and native game code in both directions. The send overloads put an integer type in
 * Message.what and any values in a Bundle, then post the message to AppActivity.sendHandler, which
 * must already exist. The native methods are implemented in the loaded native library and carry
 * results and queries between the two sides.
 */
package com.evvolia.utils;

import android.os.Bundle;
import android.os.Message;

import com.evvolia.plugins.R;

import org.cocos2dx.cpp.AppActivity;

public class JNIManager {

    // send uses
    public static void send (int type){
        // No Bundle is attached; msg.what alone carries the type.
        AppActivity.sendHandler.sendEmptyMessage(type);
    }
    public static void send(int type, int intValue){
        Bundle bundle = new Bundle();
        // Values travel only under these key names (int0, str0, str1, str2), so any reader of the
        // Message has to use the same names.
        bundle.putInt("int0",intValue);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = type;
        AppActivity.sendHandler.sendMessage(msg);
    }

    public static void send(int type, String str){
        Bundle bundle = new Bundle();
        bundle.putString("str0",str);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = type;
        AppActivity.sendHandler.sendMessage(msg);
    }

    public static void send(int type, String str, int intValue){
        Bundle bundle = new Bundle();
        bundle.putString("str0",str);
        bundle.putInt("int0", intValue);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = type;
        AppActivity.sendHandler.sendMessage(msg);
    }

    public static void send(int type, String str0, String str1, String str2){
        Bundle bundle = new Bundle();
        bundle.putString("str0",str0);
        bundle.putString("str1",str1);
        bundle.putString("str2",str2);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = type;
        AppActivity.sendHandler.sendMessage(msg);
    }

    public static void send(byte[] byteArray){
        Bundle bundle = new Bundle();
        // Unlike the other overloads, the type is fixed to STATUS, so the byte array is the whole
        // payload.
        bundle.putByteArray("byteArray0", byteArray);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = AppActivity.MESSAGE.STATUS.ordinal();
        AppActivity.sendHandler.sendMessage(msg);
    }

    public static String getAppName(){
        // Reads app_name from the plugins R class and needs AppActivity.Instance to be set.
        return AppActivity.Instance.getString(R.string.app_name);
    }
    public static native int getMode();
    public static native int getMapLevel();
    public static native int getWinCount();
    public static native int getLoseCount();
    public static native int getNetworkVersion();
    public static native String getStr(String key);
    /**
     * GooglePlayService uses receive, receiveChar and callbackAchievement to pass its sign-in,
     * save, load and achievement results to native code.
     */
    public static native void receive(int type);
    public static native void receiveByte(byte[] byteArray);
    public static native void receiveInt(int type, int intValue);
    public static native void receiveChar(int type, String charValue);
    public static native void callbackAchievement(int type);
    public static native void gameStart(int mode);

}
