/*
 * Download listener for one ImageItemView page. On success it shows the downloaded file in that
 * item. On failure it hides the progress bar and deletes the file at imageInfo.savePath.
 * isSameFile matches files against savePath, verify defers to DownloadListenerDefaults, and
 * progress and content-length events are ignored.
 */
package app.image.viewer;

import android.view.View;
import android.widget.ProgressBar;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;

import cloud.game.client.app.download.DownloadListener;
import cloud.game.client.app.download.DownloadListenerDefaults;
import app.cloud.game.core.log.Logger;

import java.io.File;

import app.plugin.util2.CommonUtils;

public final class ImageDownloadCallback implements DownloadListener {
    public final ImageItemView itemView;
    public final ImageInfo imageInfo;

    public ImageDownloadCallback(ImageItemView itemView, ImageInfo imageInfo) {
        this.itemView = itemView;
        this.imageInfo = imageInfo;
    }

    @Override
    public void onProgress(long downloadLength, long totalSize) {}

    @Override
    public boolean isSameFile(File file) {
        // A null file is compared as a null path, so the result rests on
        // CommonUtils.equalsNonEmpty with savePath.
        return CommonUtils.equalsNonEmpty(imageInfo.savePath, file != null ? file.getAbsolutePath() : null);
    }

    @Override
    public void onSuccess(File file) {
        Logger.info(itemView.tag, "download success, " + (file != null ? file.getAbsolutePath() : null));
        // A null file is only logged; the progress bar then stays visible, since only
        // showImageFile hides it on success.
        if (file != null) {
            itemView.showImageFile(file);
        }
    }

    @Override
    public boolean verify(String url, long contentLength) {
        return DownloadListenerDefaults.verify(this, url, contentLength);
    }

    @Override
    public void onContentLength(long length) {}

    @Override
    public void onFailure(int error, long code) {
        Logger.error(itemView.tag, "download failed, " + error);
        ProgressBar progressBar = itemView.getViewBinding().progressBar;
        progressBar.setVisibility(View.GONE);
        // Removes whatever was written at savePath; the boolean result of delete is ignored.
        new File(imageInfo.savePath).delete();
    }

}
