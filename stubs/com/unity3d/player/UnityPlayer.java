// Stand-in for Unity's player, which ships the real class: the plug-ins read only currentActivity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Nothing sets currentActivity in this stub, unlike Unity; callers must assign it.
 */
public class UnityPlayer {
	// Unity's player sets this to the game's activity.
	public static Activity currentActivity;
}
