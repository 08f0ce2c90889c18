/*
 * Shows ThumbnailAdapter in a four-column RecyclerView grid under Robolectric with native
 * graphics. main joins the sources with newlines into a system property, and Run splits them back
 * into one ImageInfo per source. Run then sets the items on the adapter, puts the grid on screen,
 * and lets loading run for about two seconds of real and looper time. It prints each laid-out
 * child's thumbnail size and first pixel, then clicks the last child so the adapter's listener
 * prints the item it hands back.
 */
package examples;

import com.netease.android.cloudgame.AppLauncher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.image.gallery.ThumbnailAdapter;
import stub.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery's ThumbnailAdapter in a 4-column grid over the given sources (local PNG files, URLs, or
 * /images/WxH/NAME.png from the local server): prints each thumbnail's size and its first pixel's
 * colour, then clicks the last thumbnail and prints the item that the adapter hands back:
 * mvn -q test-compile exec:java -Dexec.mainClass=examples.ThumbnailExample -Dexec.args="SOURCE..."
 */
public class ThumbnailExample {
    /**
     * With no arguments the property is empty and splits into one empty source, which becomes one
     * item with neither url nor path.
     */
    public static void main(String[] args) {
        // Robolectric loads Run in its own class loader: the sources travel as a system property.
        System.setProperty("example.sources", String.join("\n", args));
        AppLauncher.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void gridOfThumbnails() throws Exception {
            String server = ApiServer.start();
            List<ImageInfo> items = new ArrayList<>();
            for (String source : System.getProperty("example.sources").split("\n")) {
                ImageInfo item = new ImageInfo();
                if (source.startsWith("http") || source.startsWith("/images/")) {
                    // url and thumbUrl are both set; "/images/64x32/a.png" becomes the server
                    // address from ApiServer.start followed by that path.
                    item.url = item.thumbUrl = source.startsWith("/") ? server + source : source;
                } else if (!source.isEmpty()) {
                    item.path = new File(source).getAbsolutePath();
                }
                // Every source, empty ones included, adds an item, so positions in the grid follow
                // the argument order.
                items.add(item);
            }
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RecyclerView grid = new RecyclerView(activity);
            grid.setLayoutManager(new GridLayoutManager(activity, 4));
            ThumbnailAdapter adapter = new ThumbnailAdapter(4);
            adapter.setListener(item -> System.out.println("clicked: " + item));
            adapter.setItems(items);
            grid.setAdapter(adapter);
            activity.setContentView(grid);
            // 40 rounds of 50 ms of real sleep and 50 ms of looper time, two seconds of each, for
            // loads on worker threads and their results posted to the main thread.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }

            // Only children that are laid out are listed, so items below the visible rows are
            // missing, and i is the child index.
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView thumb = ((ThumbnailAdapter.ThumbViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).getThumbImage();
                Bitmap bitmap = thumb.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumb.getDrawable()).getBitmap() : null;
                System.out.println("thumbnail " + i + ": " + thumb.getWidth() + "x" + thumb.getHeight() + ", "
                        + (bitmap == null ? "nothing loaded" : "picture " + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + ", first pixel " + String.format("#%06X", bitmap.getPixel(0, 0) & 0xFFFFFF)));
            }
            if (grid.getChildCount() > 0) {
                // The last laid-out child, which is the last item only when every item fits on
                // screen.
                grid.getChildAt(grid.getChildCount() - 1).performClick();
            }
        }
    }
}
