/*
 * Declares string-passing calls keyed by an integer, with one overload also taking a level.
 */
package com.cyvario.platform;

public interface IUnityInteraction {
	public void callUnity(final int type, String message);
	public void unityCall(final int cmd, String value);
	public void unityCall(final int cmd,final int level, String value);
}
