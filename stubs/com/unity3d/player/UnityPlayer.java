// Stand-in for the Unity engine's message bridge: logs and prints what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + ": " + msg;
        Log.i("UnityPlayer", line);
        System.out.println(line);
    }
}
