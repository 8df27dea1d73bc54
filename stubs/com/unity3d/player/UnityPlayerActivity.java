package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which the Unity engine supplies in a game; it is not
 * rebuilt here.
 */
public class UnityPlayerActivity extends Activity {
}
