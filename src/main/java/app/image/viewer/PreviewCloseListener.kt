/*
 * Closes the image preview screen with RESULT_OK, returning the activity's useItem in the
 * PREVIEW_IMAGE_ITEM extra of the result intent.
 */
package app.image.viewer

import android.app.Activity
import android.content.Intent
import android.view.View
import com.netease.android.cloudgame.plugin.image.viewer.ImagePreviewActivity

class PreviewCloseListener(val activity: ImagePreviewActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("PREVIEW_IMAGE_ITEM", activity.useItem)
        })
        activity.finish()
    }
}
