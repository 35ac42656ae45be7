/*
 * Receives the result of the server delete started by DeleteDialogClickListener and updates the
 * row that listener captured. Both outcomes hide the delete progress bar, and in the extra layout
 * they show the delete icon again. Only success also removes the model from the adapter's list and
 * notifies the adapter and itemRemovedListener.
 */
package app.renlevo.newvidlyKotlin.adapter

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.lanvovan.R
import com.lanvovan.serviceHelper.ModelDelegate

internal class DeleteLoginApiDelegate(val dialog: DeleteDialogClickListener) :
    ModelDelegate.LoginApiDelegate {

    /**
     * On failure the row is restored and the model stays in the list.
     */
    override fun onLoginFailed() {
        if (dialog.isExtra) {
            dialog.itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.GONE
            dialog.itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.VISIBLE
        } else {
            dialog.itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.GONE
        }
    }

    override fun onLoginSuccess() {
        if (dialog.isExtra) {
            dialog.itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.GONE
            dialog.itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.VISIBLE
        } else {
            dialog.itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.GONE
        }
        // Removal uses the media's index now: an earlier delete may have moved it since the
        // click listener was built.
        val position = dialog.adapter.mediaList.indexOf(dialog.model)
        // If the model is no longer in the list, nothing is removed or notified.
        if (position < 0) return
        dialog.adapter.mediaList.removeAt(position)
        dialog.adapter.notifyItemRemoved(position)
        // Marks items from the removed index onward as changed so their bound positions refresh.
        dialog.adapter.notifyItemRangeChanged(position, dialog.adapter.mediaList.size)
        dialog.adapter.itemRemovedListener?.onItemRemoved()
    }
}
