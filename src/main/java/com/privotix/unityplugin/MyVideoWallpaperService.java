/*
 * Each wallpaper engine owns one MediaPlayer, created when its surface appears and released when
 * the surface goes away; visibility changes only start or pause that player. The video path comes
 * from the static field when it is set in this process, and from the saved preference otherwise.
 * setVideoPath therefore takes effect only for surfaces created after the call.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper that AndroidUtile.SetLiveWallpaper offers: plays the video set by
 * setVideoPath on the wallpaper's surface, looping and muted, while the wallpaper is visible.
 */
public class MyVideoWallpaperService extends WallpaperService {
    private static final String TAG = "MyVideoWallpaperService";
    /**
     * Static, so it is shared by every engine of the service but lost when the process ends.
     */
    private static String mVideoPath = null;

    public static void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        /**
         * Null when no path was found or the setup failed; onVisibilityChanged checks it before
         * touching the player.
         */
        private MediaPlayer mPlayer = null;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // A new process has no path set yet: SetLiveWallpaper kept it in the preferences too.
            String path = mVideoPath;
            if (path == null) {
                path = getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE).getString("path", null);
            }
            if (path == null) {
                return;
            }
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setSurface(holder.getSurface());
                mPlayer.setDataSource(path);
                mPlayer.setLooping(true);
                mPlayer.setVolume(0, 0);
                // The synchronous prepare blocks until the media is ready, and start must come
                // after it.
                mPlayer.prepare();
                mPlayer.start();
            } catch (Throwable e) {
                Utile.LogError(TAG, "onSurfaceCreated, path: " + path + ", Throwable: " + e);
                // Any setup failure releases the half-built player, leaving mPlayer null so later
                // visibility events do nothing.
                release();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mPlayer == null) {
                return;
            }
            if (visible) {
                mPlayer.start();
            } else {
                mPlayer.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Released because the surface the player draws on is gone; a new surface builds a new
            // player.
            release();
        }

        private void release() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }
    }
}
