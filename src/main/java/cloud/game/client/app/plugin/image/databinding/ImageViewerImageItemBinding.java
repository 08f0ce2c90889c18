/*
 * Holds the views of one image viewer item: an ImageView named imagePreview, a
 * SubsamplingScaleImageView and a ProgressBar, all under root. It inflates and finds nothing
 * itself, since the constructor receives every view already made. getRoot returns the same root as
 * the public field.
 */
package cloud.game.client.app.plugin.image.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/** The views of layout image_viewer_image_item. */
public final class ImageViewerImageItemBinding {
    public final View root;
    public final ImageView imagePreview;
    public final SubsamplingScaleImageView imageView;
    public final ProgressBar progressBar;

    public ImageViewerImageItemBinding(View root, ImageView imagePreview, SubsamplingScaleImageView imageView,
                                       ProgressBar progressBar) {
        this.root = root;
        this.imagePreview = imagePreview;
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    public View getRoot() {
        return root;
    }
}
