/*
 * Exercises image viewing: ImagePreviewActivity paging between a local PNG and one served by the
 * local ApiServer, a download that fails, and ThumbnailAdapter's square thumbnails and click
 * callback. Test images are written with ImageIO into the app cache directory. A page is found by
 * walking the pager's children for the ImageItemView bound to the wanted ImageInfo. Downloads and
 * decoding finish off the main thread, so each check waits in idleUntil, which alternates short
 * real sleeps with main-looper idles and fails the test if its condition never holds.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;
import com.netease.android.cloudgame.plugin.image.R;
import com.netease.android.cloudgame.plugin.image.viewer.ImagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.image.gallery.ThumbnailAdapter;
import app.image.viewer.ImageItemView;
import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void viewerShowsLocalAndServedImagesAndClosesWithTheOneOnScreen() throws Exception {
        // start() returns the server's base URL, and the served image's URL is built on it.
        String base = ApiServer.start();
        File local = new File(context.getCacheDir(), "local.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", local);
        ImageInfo first = new ImageInfo();
        first.path = local.getPath();
        ImageInfo second = new ImageInfo();
        // The URL points at the local server; savePath names the cache file the download is
        // expected to create.
        second.url = base + "/images/40x30/second.png";
        second.savePath = new File(context.getCacheDir(), "second.png").getPath();

        // The viewer opens at index 0, the local image.
        ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class,
                ImagePreviewActivity.intent(context, new ArrayList<>(Arrays.asList(first, second)), 0)).setup().get();
        idleUntil(() -> page(activity, 0) != null);
        assertEquals(View.VISIBLE, page(activity, 0).viewBinding.imageView.getVisibility());

        // Jumping to page 1 without smooth scrolling starts the download of the served image.
        activity.pager.setCurrentItem(1, false);
        idleUntil(() -> page(activity, 1) != null
                && page(activity, 1).viewBinding.imageView.getVisibility() == View.VISIBLE);
        // The download was written to savePath, and the progress bar is hidden once it has
        // finished.
        assertTrue(new File(second.savePath).isFile());
        assertEquals(View.GONE, page(activity, 1).viewBinding.progressBar.getVisibility());

        // Closing hands back the item on screen, here the second, as PREVIEW_IMAGE_ITEM with
        // RESULT_OK, and finishes the activity.
        activity.findViewById(R.id.image_viewer_close).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ImageInfo chosen = shadow.getResultIntent().getParcelableExtra("PREVIEW_IMAGE_ITEM");
        assertEquals(second.url, chosen.url);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadHidesTheProgressAndKeepsNoFile() throws Exception {
        String base = ApiServer.start();
        ImageInfo missing = new ImageInfo();
        missing.url = base + "/images/missing.png";
        missing.savePath = new File(context.getCacheDir(), "missing.png").getPath();

        ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class,
                ImagePreviewActivity.intent(context, new ArrayList<>(Arrays.asList(missing)), 0)).setup().get();
        // the progress shows from the start of the download; only the failure hides it again
        idleUntil(() -> page(activity, 0) != null
                && ApiServer.calls().stream().anyMatch(c -> c.path.equals("/images/missing.png"))
                && page(activity, 0).viewBinding.progressBar.getVisibility() == View.GONE);
        // By this point the request for the missing path has reached the server and the progress
        // is hidden again, so the failure has been handled.
        ImageItemView item = page(activity, 0);

        // After the failure the full image stays hidden, the preview view stays visible and
        // nothing is left at savePath.
        assertEquals(View.GONE, item.viewBinding.imageView.getVisibility());
        assertEquals(View.VISIBLE, item.viewBinding.imagePreview.getVisibility());
        assertFalse(new File(missing.savePath).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailsAreSquaresOfTheScreenWidthShowTheirPictureAndAClickHandsBackTheItem() throws Exception {
        // Item a has no path, so only b has a picture to load.
        ImageInfo a = new ImageInfo();
        ImageInfo b = new ImageInfo();
        BufferedImage png = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        // One known pixel is set so the loaded bitmap can be checked; NATIVE graphics mode is what
        // makes decoded pixels real.
        png.setRGB(0, 0, 0x3366CC);
        b.path = new File(context.getCacheDir(), "thumb.png").getPath();
        ImageIO.write(png, "png", new File(b.path));
        // With 4, each thumbnail is expected to be a square of screen width / 4; on a
        // 320-pixel-wide display that is 80 by 80.
        ThumbnailAdapter adapter = new ThumbnailAdapter(4);
        adapter.setItems(Arrays.asList(a, b));
        ImageInfo[] clicked = new ImageInfo[1];
        adapter.setListener(info -> clicked[0] = info);

        // The holder is created and bound by hand, without a RecyclerView, at position 1, so it
        // shows b and a click hands back b.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.performClick();

        assertSame(b, clicked[0]);
        ImageView thumb = ((ThumbnailAdapter.ThumbViewHolder) holder).getThumbImage();
        idleUntil(() -> thumb.getDrawable() != null);
        // 0xFF3366CC is the written RGB with full alpha, because the PNG was written as
        // TYPE_INT_RGB, which has no alpha channel.
        assertEquals(0xFF3366CC, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
        ViewGroup.LayoutParams size = thumb.getLayoutParams();
        assertEquals(context.getResources().getDisplayMetrics().widthPixels / 4, size.width);
        assertEquals(size.width, size.height);
    }

    /** The page of the pager that shows the item at index, once it is attached. */
    private static ImageItemView page(ImagePreviewActivity activity, int index) {
        // The page view is the first child of each pager child. It is matched by reference to the
        // adapter's ImageInfo, and the method returns null until that page is attached.
        ImageInfo wanted = activity.adapter.getItems().get(index);
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            View child = ((ViewGroup) activity.pager.getChildAt(i)).getChildAt(0);
            if (child instanceof ImageItemView && ((ImageItemView) child).imageInfo == wanted) {
                return (ImageItemView) child;
            }
        }
        return null;
    }

    /**
     * Runs up to 150 rounds of a 20 ms sleep plus a looper idle, about 3 seconds. The condition is
     * then read once more, and the assert fails if it still does not hold.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(done.getAsBoolean() ? "" : null);
    }
}
