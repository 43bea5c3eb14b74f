// Stand-in for the Prime31 plug-in's activity, which ships the real class: the game's launcher, opened by a notification.
package com.prime31;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
