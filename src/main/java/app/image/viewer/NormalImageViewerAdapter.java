package app.image.viewer;

import android.view.View;

import com.netease.android.cloudgame.plugin.export.data.ImageInfo;

import java.util.Collections;
import java.util.List;

public final class NormalImageViewerAdapter extends BaseImageViewerAdapter<ImageInfo, ImageItemView> {

    public final String tag = "NormalImageViewerAdapter";

    public interface Listener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public Listener listener;

    public final String adapterTag = tag;

    /** A tap on a page's preview: the page (its view's tag) goes to the listener. */
    public void imageClickHandler(View view) {
        if (listener != null && view.getTag() instanceof Integer) {
            listener.onItemClick((Integer) view.getTag());
        }
    }

    /** A tap on a page's full image. */
    public void scaleImageClickHandler(View view) {
        imageClickHandler(view);
    }

    /**
     * Copies the given elements into items, replacing any earlier content. Later changes to the
     * caller's list do not reach the adapter.
     */
    public NormalImageViewerAdapter(List<ImageInfo> list) {
        getItems().clear();
        getItems().addAll(list);
    }

    public NormalImageViewerAdapter() {
        this(Collections.<ImageInfo>emptyList());
    }
}
