// Stand-in for Unity's UnityPlayerActivity: an empty Activity where the Unity app would run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
