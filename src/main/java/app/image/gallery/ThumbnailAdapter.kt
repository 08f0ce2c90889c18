/*
 * Shows image thumbnails as equal squares in a RecyclerView and passes taps on to an optional
 * listener. onCreateViewHolder sizes each image from the screen width, and onBindViewHolder picks
 * the first non-empty source and hands it to the image loader. The adapter itself is the click
 * listener for every item view.
 */
package app.image.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.plugin.export.data.ImageInfo
import com.netease.android.cloudgame.plugin.image.R
import app.plugin.util2.CommonUtils
import cloud.game.client.app.imageloader.ImageLoaders
import cloud.game.client.app.imageloader.ImageRequest

/**
 * 图片缩略图数据
 */
class ThumbnailAdapter(val thumbSize: Int) : BaseRecyclerAdapter<ThumbnailAdapter.ThumbViewHolder, ImageInfo>(), View.OnClickListener {
    /**
     * Captured once at construction, so items created later still use this width.
     */
    val screenSize = CommonUtils.getScreenSize(CGApp.getApplication())
    var listener: ThumbnailClickListener? = null

    override fun onClick(v: View) {
        // A click is ignored when the view's tag is not an ImageInfo or when no listener is set.
        val imageInfo = v.tag as? ImageInfo ?: return
        listener?.onThumbClick(imageInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_gallery_thumb_item, parent, false)
        return ThumbViewHolder(itemView).apply {
            thumbImage.apply {
                // square thumbnails: screen width divided by the column count
                layoutParams = layoutParams.apply {
                    // thumbSize divides the width and must be non-zero: on a 1080 px wide screen,
                    // 4 gives 270 by 270 px items.
                    width = screenSize.x / thumbSize
                    height = width
                }
            }
            itemView.setOnClickListener(this@ThumbnailAdapter)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // the thumbnail: a local thumb, else a remote one, else the picture itself
        val info = items[position]
        // When all three are null or empty nothing is loaded, and a recycled view keeps whatever
        // it showed before. The cast below holds because onCreateViewHolder always builds a
        // ThumbViewHolder.
        val source = listOf(info.thumbPath, info.thumbUrl, info.path).firstOrNull { !it.isNullOrEmpty() } ?: return
        ImageLoaders.instance.loadImage(holder.itemView.context, (holder as ThumbViewHolder).thumbImage, ImageRequest(source))
    }

    interface ThumbnailClickListener {
        fun onThumbClick(imageInfo: ImageInfo)
    }

    class ThumbViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val context: Context = itemView.context
        /**
         * The layout must contain thumb_iv, otherwise the !! throws.
         */
        val thumbImage: ImageView = itemView.findViewById<ImageView>(R.id.thumb_iv)!!
    }
}
