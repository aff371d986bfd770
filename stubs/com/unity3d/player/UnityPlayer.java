// Stands in for Unity's UnityPlayer, which the Unity app supplies at run time. It logs each
// message that Unity would receive under the tag "Unity", so a run prints it and a test reads it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + " " + method + " " + text);
    }
}
