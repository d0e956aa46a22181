/*
 * Prints each call on the caller's thread and returns; no game object receives anything.
 */
package com.unity3d.player;

/**
 * Stand-in for Unity, the host that loads this code: only the one call the bridge makes.
 * It prints what Unity would receive instead of delivering it to a game object.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
