// Stand-in for Unity's player, which no registry serves: only the field that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Only this field; Unity's class is also the engine's view.
     */
    public static Activity currentActivity;
}
