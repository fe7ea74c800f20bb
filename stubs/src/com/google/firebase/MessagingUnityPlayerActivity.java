// Stand-in for Firebase Cloud Messaging's Unity activity (the Firebase Unity SDK is not served
// here): the Unity player activity, with nothing added.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
