// Stand-in for the Unity engine's UnityPlayerActivity (the game engine is not served here): a plain
// Activity that, like the engine's, makes a new intent the activity's intent.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
