package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;
import com.netease.android.cloudgame.plugin.image.viewer.ImagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotProbeTest {
    @Test
    public void probe() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File local = new File(context.getCacheDir(), "red.png");
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 150; y++) for (int x = 0; x < 200; x++) img.setRGB(x, y, Color.RED.getRGB());
        ImageIO.write(img, "png", local);
        ImageInfo first = new ImageInfo();
        first.path = local.getPath();
        ImagePreviewActivity a = Robolectric.buildActivity(ImagePreviewActivity.class,
                ImagePreviewActivity.intent(context, new ArrayList<>(Arrays.asList(first)), 0)).setup().get();
        for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); }
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        int c = bm.getPixel(root.getWidth() / 2, root.getHeight() / 2);
        System.out.println("PROBE size " + root.getWidth() + "x" + root.getHeight() + " center " + Integer.toHexString(c));
        try (FileOutputStream out = new FileOutputStream("/tmp/probe.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
