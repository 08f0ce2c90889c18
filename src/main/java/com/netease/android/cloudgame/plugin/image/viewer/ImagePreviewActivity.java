/*
 * Builds a pager over the image list from the intent and keeps useItem equal to the image on the
 * selected page. The adapter reports image taps back to this activity, and those taps toggle the
 * close button. Long taps are only logged.
 */
package com.netease.android.cloudgame.plugin.image.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;
import com.netease.android.cloudgame.plugin.image.R;

import java.util.ArrayList;

import app.cloud.game.core.log.Logger;
import app.image.viewer.NormalImageViewerAdapter;
import app.image.viewer.PreviewCloseListener;

/**
 * Shows a list of images in a pager. Extras: PREVIEW_IMAGE_LIST (ArrayList of ImageInfo) and
 * PREVIEW_IMAGE_INDEX (the page to open, 0 by default). A tap on an image shows or hides the
 * close button; close returns RESULT_OK with the image on screen under PREVIEW_IMAGE_ITEM.
 */
public final class ImagePreviewActivity extends Activity implements NormalImageViewerAdapter.Listener {
    public static final String EXTRA_LIST = "PREVIEW_IMAGE_LIST";
    public static final String EXTRA_INDEX = "PREVIEW_IMAGE_INDEX";
    private static final String TAG = "ImagePreviewActivity";

    /** The image on screen, handed back when the preview closes. */
    public ImageInfo useItem;
    public NormalImageViewerAdapter adapter;
    public ViewPager pager;
    private View closeView;

    /**
     * Builds the launch intent with both extras. The index is checked only later, in onCreate.
     */
    public static Intent intent(Context context, ArrayList<ImageInfo> images, int index) {
        return new Intent(context, ImagePreviewActivity.class)
                .putParcelableArrayListExtra(EXTRA_LIST, images)
                .putExtra(EXTRA_INDEX, index);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview_activity);
        ArrayList<ImageInfo> images = getIntent().getParcelableArrayListExtra(EXTRA_LIST);
        // A missing list gives an empty pager and a null useItem.
        if (images == null) {
            images = new ArrayList<>();
        }
        adapter = new NormalImageViewerAdapter(images);
        // This lets the adapter's item events reach this activity.
        adapter.listener = this;
        pager = findViewById(R.id.image_viewer_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Updated on every page change, so useItem follows the player's swipes.
                useItem = adapter.getItems().get(position);
            }
        });
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Index 0 needs no move, since the pager starts there. An index outside the list, such as
        // 5 with 3 images or -1, is ignored and page 0 opens.
        if (index > 0 && index < images.size()) {
            pager.setCurrentItem(index, false);
        }
        // Set directly because a pager left on page 0 fires no page change. getCurrentItem gives
        // the index that was checked above.
        useItem = images.isEmpty() ? null : images.get(pager.getCurrentItem());
        closeView = findViewById(R.id.image_viewer_close);
        closeView.setOnClickListener(new PreviewCloseListener(this));
        Logger.info(TAG, "preview", images.size(), "images from", index);
    }

    @Override
    public void onItemClick(int position) {
        closeView.setVisibility(closeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onItemLongClick(int position) {
        Logger.info(TAG, "long click", position);
        return false;
    }
}
