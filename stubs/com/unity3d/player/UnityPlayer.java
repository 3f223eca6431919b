// Stand-in for Unity's UnityPlayer (the Unity engine is not part of this project): it holds only
// the member that the plug-in reads, the activity that the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
