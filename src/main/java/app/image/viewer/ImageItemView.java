/*
 * Shows one page of an image viewer: a thumbnail ImageView, a zoomable SubsamplingScaleImageView
 * for the full image, and a progress bar. On attach it reads an ImageInfo from its
 * R.id.image_viewer_img_info tag and loads the thumbnail from thumbPath or thumbUrl. It then shows
 * info.path directly if that is an existing file; otherwise it downloads url to savePath with an
 * ImageDownloadCallback, which calls back into showImageFile. Detaching stops and releases that
 * download. Maximum bitmap sizes captured while drawing are static, so they are shared by all
 * items and cap tile size for images shown later.
 */
package app.image.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.netease.android.cloudgame.plugin.export.data.ImageInfo;
import com.netease.android.cloudgame.plugin.image.R;

import cloud.game.client.app.download.DownloadRequest;
import cloud.game.client.app.download.DownloadTask;
import cloud.game.client.app.download.Downloader;
import cloud.game.client.app.imageloader.ImageLoaders;
import cloud.game.client.app.imageloader.ImageRequest;
import app.cloud.game.core.log.Logger;
import cloud.game.client.app.plugin.image.databinding.ImageViewerImageItemBinding;

import java.io.File;

import app.plugin.util2.CommonUtils;

@SuppressLint("ClickableViewAccessibility")
public final class ImageItemView extends FrameLayout {
    /**
     * Both are zero until some item has drawn; while either is zero, showImageFile leaves the tile
     * size at the view's default.
     */
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    public final String tag = "ImageItemView";
    public ImageViewerImageItemBinding viewBinding;
    public Downloader downloadTask;
    public ImageInfo imageInfo;

    public ImageItemView(Context context) {
        this(context, null, 0);
    }

    public ImageItemView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.image_viewer_image_item, this);
        // id of the view that is checked next; reported if it is missing
        int missingId = R.id.image_preview;
        // Each lookup first sets missingId, so a failure reports exactly the view that was not
        // found.
        ImageView imagePreview = findViewById(missingId);
        if (imagePreview != null) {
            missingId = R.id.image_view;
            SubsamplingScaleImageView imageView = findViewById(missingId);
            if (imageView != null) {
                missingId = R.id.progress_bar;
                ProgressBar progressBar = findViewById(missingId);
                if (progressBar != null) {
                    viewBinding = new ImageViewerImageItemBinding(this, imagePreview, imageView, progressBar);
                    // The SubsamplingScaleImageView double-tap zoom animation lasts 300 ms, and
                    // the image is rotated according to the file's EXIF orientation.
                    viewBinding.imageView.setDoubleTapZoomDuration(300);
                    viewBinding.imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                    return;
                }
            }
        }
        // For example, if image_view is absent, missingId still holds R.id.image_view, and its
        // resource name appears in the message.
        String resourceName = getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Read after super.dispatchDraw from the canvas actually drawn on, overwriting the shared
        // values on every draw of any item.
        maxBitmapWidth = canvas.getMaximumBitmapWidth();
        maxBitmapHeight = canvas.getMaximumBitmapHeight();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without this tag, nothing is loaded. A tag of another type makes the cast below throw.
        Object infoTag = getTag(R.id.image_viewer_img_info);
        if (infoTag != null) {
            ImageInfo info = (ImageInfo) infoTag;
            imageInfo = info;
            Logger.info(tag, "loadImage " + info);
            // thumbnail
            if (!TextUtils.isEmpty(info.thumbPath)) {
                // thumbPath takes precedence over thumbUrl; with neither, the preview is left
                // empty.
                ImageLoaders.instance.loadImage(
                    getContext(),
                    viewBinding.imagePreview,
                    new ImageRequest(info.thumbPath)
                );
            } else if (!TextUtils.isEmpty(info.thumbUrl)) {
                ImageLoaders.instance.loadImage(
                    getContext(),
                    viewBinding.imagePreview,
                    new ImageRequest(info.thumbUrl)
                );
            }
            // image
            File existedFile = new File(CommonUtils.nullToEmpty(info.path));
            if (existedFile.exists() && existedFile.isFile()) {
                // 检测path存在则直接显示
                showImageFile(existedFile);
            } else if (!TextUtils.isEmpty(info.url) && !TextUtils.isEmpty(info.savePath)) {
                ProgressBar progressBar = viewBinding.progressBar;
                progressBar.setVisibility(View.VISIBLE);
                DownloadTask task = new DownloadTask();
                // Kept in the field so onDetachedFromWindow can stop and release it.
                downloadTask = task;
                task.download(new DownloadRequest(info.url, info.savePath));
                // The listener is set on the task after download() has been called.
                task.listener = new ImageDownloadCallback(this, info);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (downloadTask != null) {
            // Stop comes before release; the field keeps the released task until a later attach
            // starts another download.
            downloadTask.stop();
        }
        if (downloadTask != null) {
            downloadTask.release();
        }
    }

    public final void setViewBinding(ImageViewerImageItemBinding viewBinding) {
        this.viewBinding = viewBinding;
    }

    public final ImageViewerImageItemBinding getViewBinding() {
        return viewBinding;
    }

    /**
     * Called both from onAttachedToWindow for an existing file and from
     * ImageDownloadCallback.onSuccess.
     */
    public final void showImageFile(File resource) {
        SubsamplingScaleImageView view = viewBinding.imageView;
        view.setVisibility(View.VISIBLE);
        viewBinding.progressBar.setVisibility(View.GONE);
        // For example, a 4096×4096 canvas limit gives setMaxTileSize(4096, 4096); before any draw
        // both are zero and this is skipped.
        if (maxBitmapWidth > 0 && maxBitmapHeight > 0) {
            view.setMaxTileSize(maxBitmapWidth, maxBitmapHeight);
        }
        // The thumbnail is hidden only once the full image reports ready, so it stays visible
        // while the file is decoded.
        view.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                ImageView imagePreview = getViewBinding().imagePreview;
                imagePreview.setVisibility(View.GONE);
            }
        });
        view.setImage(ImageSource.uri(Uri.fromFile(resource)));
    }
}
