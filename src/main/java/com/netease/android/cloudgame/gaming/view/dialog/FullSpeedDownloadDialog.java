package com.netease.android.cloudgame.gaming.view.dialog;

/**
 * The full-speed download dialog; the menu only keeps a slot for it.
 */
public final class FullSpeedDownloadDialog {
}
