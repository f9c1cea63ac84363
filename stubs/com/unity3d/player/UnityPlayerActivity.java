// Stand-in for the Unity engine host activity: a plain Activity the game's activity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
