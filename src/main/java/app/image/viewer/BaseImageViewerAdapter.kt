/*
 * Pages image items in a ViewPager and wraps each page in a FrameLayout that serves as that page's
 * key object. instantiateItem builds an ImageItemView with the normal viewer's click and
 * long-click handlers and tags it with its position and item. setPrimaryItem records the page
 * shown and its view, and destroyItem removes the wrapper again.
 */
package app.image.viewer

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import com.netease.android.cloudgame.plugin.image.R
import app.cloud.game.core.log.Logger
import app.plugin.util2.CommonUtils
import unnamed.ImageViewerLongClickListener

/**
 * 图片阅读器数据
 */
abstract class BaseImageViewerAdapter<T, V : View> : PagerAdapter() {
    val tag = "AbstractImageViewerAdapter"
    val items = ArrayList<T>()

    /**
     * Stays -1 until the pager first reports a primary item.
     */
    var primaryIndex: Int? = -1
    var currentView: V? = null

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Logger.info(tag, "instantiateItem position:$position")
        val context = container.context
        val itemContainer = FrameLayout(context)
        // the item view is built with the normal viewer's handlers
        val viewerAdapter = this as NormalImageViewerAdapter
        Logger.info(viewerAdapter.adapterTag, "createItemView " + viewerAdapter.items[position])
        val itemView = ImageItemView(container.context)
        itemView.viewBinding.imagePreview.tag = position
        CommonUtils.setOnClickFastHandler(itemView.viewBinding.imagePreview, viewerAdapter::imageClickHandler)
        itemView.viewBinding.imagePreview.setOnLongClickListener(ImageViewerLongClickListener(0, viewerAdapter))
        itemView.viewBinding.imageView.tag = position
        CommonUtils.setOnClickFastHandler(itemView.viewBinding.imageView, viewerAdapter::scaleImageClickHandler)
        itemView.viewBinding.imageView.setOnLongClickListener(ImageViewerLongClickListener(1, viewerAdapter))
        itemView.setTag(R.id.image_viewer_img_info, items[position])
        itemContainer.addView(itemView)
        container.addView(itemContainer)
        return itemContainer
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Comparing directly works because instantiateItem returns the same FrameLayout it adds to
        // the container.
        return view == obj
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        val itemContainer = obj as FrameLayout
        // The wrapper's first child is the ImageItemView added in instantiateItem; the unchecked
        // cast assumes that V matches it.
        currentView = itemContainer.getChildAt(0) as V
        primaryIndex = position
    }

    /**
     * Replaces the contents in place, and a null list just empties it; the pager is not notified
     * here.
     */
    fun setItems(items: List<T>?) {
        this.items.clear()
        if (items != null) {
            this.items.addAll(items)
        }
    }

    override fun getCount(): Int {
        return items.size
    }
}
