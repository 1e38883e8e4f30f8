/*
 * The two methods take the same parameters as Activity.onActivityResult and
 * onRequestPermissionsResult, so a listener gets the raw request codes and must pick out its own.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * What the game registers through MobaGameUnityActivity.AddGameActivityEventListener to hear the
 * Unity activity's results and permission answers.
 */
public interface GameActivityEventListener {
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
