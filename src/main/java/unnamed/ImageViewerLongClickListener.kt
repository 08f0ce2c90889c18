package unnamed

import android.view.View
import app.image.viewer.NormalImageViewerAdapter

/**
 * Long click on a page's preview (mode 0) or its full image (mode 1): hands the page, read from
 * the view's position tag, to the adapter's listener.
 */
class ImageViewerLongClickListener(val mode: Int, val adapter: NormalImageViewerAdapter) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val position = view.tag as? Int ?: return false
        return adapter.listener?.onItemLongClick(position) ?: false
    }
}
