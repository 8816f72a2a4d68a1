/*
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: it keeps the current
 * activity and, instead of handing messages to the game's C# side, prints each one on a line and
 * keeps it in a list.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "gameObject.methodName(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
