/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt here. It holds
 * only what the plug-ins use: the activity the game runs in, and a message to a game object, which
 * is logged. Compiled for the build and the tests, never packaged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
