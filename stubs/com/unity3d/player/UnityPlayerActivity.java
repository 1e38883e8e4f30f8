// Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity): it
// creates the player view with the command line from the intent's "unity" extra, passed through
// updateUnityCommandLineArguments, and shows it. The engine itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        Log.i("Unity", "command line: " + cmdLine);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    /**
     * Only drops the reference, whereas Unity's activity calls the player's destroy to shut the
     * engine down.
     */
    @Override
    protected void onDestroy() {
        mUnityPlayer = null;
        super.onDestroy();
    }
}
