package app.renlevo.newvidlyKotlin.adapter

import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import cn.jzvd.Jzvd
import com.lanvovan.R
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.utils.Const
import java.io.File

/**
 * Dialog click handler that deletes model. The position and itemView captured at creation are used
 * as they are, but for the server delete's removal, which looks the model up again.
 */
class DeleteDialogClickListener(
    val adapter: LanvovanMediaListAdapter, val model: LanvovanMediaModel,
    val position: Int, val isExtra: Boolean, val itemView: View
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        Jzvd.releaseAllVideos()
        if (adapter.mediaType == Const.getInstance()!!.savedType) {
            // For this media type, the path is the first subtitle followed by the first tag. Both
            // lists must be non-empty, or the index throws.
            val file = File(
                model.folderPaths[0] + model.fileNames[0]
            )
            // If the file is missing, the list stays unchanged.
            if (file.exists()) {
                file.delete()
                MediaScannerConnection.scanFile(
                    adapter.context, arrayOf(
                        file.absolutePath
                    ), null, DeleteScanCompletedListener
                )
                // The item leaves the backing list before the adapter is notified, so the range
                // update uses the new size.
                adapter.mediaList.removeAt(position)
                adapter.itemRemovedListener?.onItemRemoved()
                adapter.notifyItemRemoved(position)
                adapter.notifyItemRangeChanged(position, adapter.mediaList.size)
            }
        } else {
            val user = DatabaseHandler(adapter.context)
                .getUserByFromType(Const.getInstance()!!.signedInUserType)
            // Extra rows swap the delete icon for their own spinner; other rows only show a
            // spinner. DeleteLoginApiDelegate reverses this.
            if (isExtra) {
                itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.VISIBLE
            }
            GetMediaList.instance!!
                .deleteMedia(
                    model, user, DeleteLoginApiDelegate(this)
                )
        }
    }
}
