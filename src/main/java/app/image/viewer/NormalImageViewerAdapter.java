package app.image.viewer;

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

    /**
     * Copies the given elements into items, replacing any earlier content. Later changes to the
     * caller's list do not reach the adapter.
     */
    public NormalImageViewerAdapter(List<ImageInfo> list) {
        items.clear();
        items.addAll(list);
    }

    public NormalImageViewerAdapter() {
        this(Collections.<ImageInfo>emptyList());
    }
}
