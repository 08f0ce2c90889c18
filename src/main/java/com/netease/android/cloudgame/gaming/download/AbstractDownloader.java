package com.netease.android.cloudgame.gaming.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.netease.android.cloudgame.application.CGApp;

import app.gaming.downloader.VideoData;

/**
 * A runtime's saver of game media: videos and screenshots of the game in play.
 */
public abstract class AbstractDownloader {
    public abstract void saveVideo(VideoData videoData);

    public abstract boolean isPaused();

    public abstract boolean isDownloading();

    public abstract void saveScreenShot(Object listener, String gameCode);

    public abstract void onScreenShot(Context context, Object listener, String gameCode);

    /** Whether media may be written to shared storage (always from Android 10 on). */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || CGApp.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Saves a screenshot of the game in play, without a listener. */
    public void takeScreenShot() {
        saveScreenShot(null, "");
    }

    /** Starts (or resumes) saving the video unless one is being saved or the video is paused. */
    public void download(Context context, @Nullable VideoData video) {
        if (video == null || !video.isValid() || video.paused || isDownloading()) return;
        saveVideo(video);
    }
}
