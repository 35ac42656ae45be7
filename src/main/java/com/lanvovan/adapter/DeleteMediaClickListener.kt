/*
 * Handles the confirm button of a delete dialog for one row of LanvovanMediaListAdapter. It shows
 * a progress view in the row and asks GetMediaList to delete the media for the signed-in user.
 * Both outcomes restore the row's views. isExtra rows use their own progress bar and also hide and
 * restore the delete icon.
 */
package com.lanvovan.adapter

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.R
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const

/**
 * itemView is the row whose progress and delete-icon views are toggled; media is the item to
 * delete, found again by equality on success.
 */
class DeleteMediaClickListener(val adapter: LanvovanMediaListAdapter, val isExtra: Boolean, val itemView: View, val media: LanvovanMediaModel, val position: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        val databaseHandler = DatabaseHandler(adapter.context)
        // The stored user is looked up by the signed-in user type; Const.getInstance() must be
        // non-null or the !! throws.
        val userModel = databaseHandler.getUserByFromType(Const.getInstance()!!.signedInUserType)
        // isExtra rows show progressDeleteExtra and hide imgDelete with INVISIBLE, which keeps its
        // space in the layout. Other rows only show progressDelete.
        if (isExtra) {
            itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.VISIBLE
        }

        // The delete's outcome arrives through the LoginApiDelegate callbacks;
        // GetMediaList.instance must be set or the !! throws.
        GetMediaList.instance!!.deleteMedia(media, userModel, object : ModelDelegate.LoginApiDelegate {
            override fun onLoginFailed() {

                // Undoes exactly what onClick changed, using GONE for the progress bar.
                if (isExtra) {
                    itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.GONE
                }

            }

            // Only this callback removes the row; onLoginFailed just restores the views.
            override fun onLoginSuccess() {

                if (isExtra) {
                    itemView.findViewById<ProgressBar>(R.id.progressDeleteExtra).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.imgDelete).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ProgressBar>(R.id.progressDelete).visibility = View.GONE
                }

                // The media's index now: an earlier delete may have moved it since the dialog
                // was built.
                val index = adapter.mediaList.indexOf(media)
                // Returns when the media is gone from the list, so removeAt is never called with
                // -1.
                if (index < 0) return
                adapter.mediaList.removeAt(index)
                adapter.notifyItemRemoved(index)
                // Rebinds the rows from index on, since each moved up by one. Deleting row 1 of
                // 5 leaves 4, and rows 1 onward rebind.
                adapter.notifyItemRangeChanged(index, adapter.mediaList.size)
                // Runs after the list and notifications are updated, so the listener sees the new
                // size. Nothing runs when no listener is set.
                adapter.itemRemovedListener?.onItemRemoved()
            }
        })
    }
}
