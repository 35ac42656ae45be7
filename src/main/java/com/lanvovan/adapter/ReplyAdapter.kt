/*
 * Shows replies in a RecyclerView and lets the signed-in user add, edit and delete their own.
 * addComment appends a reply and sends it through CommentList.postReply. The server's model then
 * replaces the local entry, or the entry is dropped if the post fails. Editing goes through a
 * dialog that stores the trimmed text, marks the row isPending and sends editComment; its callback
 * clears the flag. Deleting asks for confirmation, calls deleteComment, and on success removeReply
 * drops the row and tells the ItemRemoved delegate. currentUser is read from the local database;
 * its userId decides ownership and its token authorises deletes.
 */
package com.lanvovan.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.R
import com.lanvovan.UserProfileActivity
import com.lanvovan.model.ReplyModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils

import java.util.ArrayList

class ReplyAdapter(
    private val context: Context,
    private val arrCommentList: ArrayList<ReplyModel>,
    private val itemRemoved: ModelDelegate.ItemRemoved
) : RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder>() {

    /**
     * Loaded once at construction, and again only by refreshCurrentUser. If the signed-in user
     * changes and that method is not called, ownership checks and delete tokens keep using the
     * previous user.
     */
    var currentUser: UserModel = DatabaseHandler(context).getUserByFromType(Const.instance!!.signedInUserType)
        private set

    private fun postComment(reply: ReplyModel) {
        // The edit is authorised with the reply's own user token, not currentUser's. content, user
        // and token must all be non-null, or the !! operators throw before any request is sent.
        CommentList.instance!!.editComment(reply.content!!, reply.user!!.token!!, reply.mediaId, reply.replyId, object : ModelDelegate.LoginApiDelegate {
            // A failed edit ends the same way: the spinner stops.
            override fun onLoginFailed() = onLoginSuccess()

            override fun onLoginSuccess() {
                // The reply is found by equals; one no longer listed (deleted or reloaded
                // meanwhile) has no row to update.
                val index = arrCommentList.indexOf(reply)
                if (index < 0) return
                // Clearing isPending makes the next bind hide the spinner and show the close icon
                // again.
                arrCommentList[index].isPending = false
                notifyItemChanged(index)
            }
        })
    }

    private fun updateComment(reply: ReplyModel) {
        CommentList.instance!!.postReply(reply, object : ModelDelegate.ApiSingleDelegate<ReplyModel> {
            override fun onSuccess(model: ReplyModel) {
                // The list changes only when the returned model equals a listed one. The server's
                // copy then replaces the local entry at that index. With no match, nothing is
                // updated and no broadcast is sent.
                if (arrCommentList.contains(model)) {
                    val index = arrCommentList.indexOf(model)
                    arrCommentList[index] = model
                    notifyItemChanged(index)
                    // Listeners are told to refresh the comment count only after a post succeeds;
                    // a failed post removes the row instead.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Const.instance!!.refreshCommentCountAction))
                }
            }

            // A reply the server did not take leaves the list, so it does not linger as if posted.
            override fun onError(errorMessage: String) = removeReply(reply)

        })
    }

    /**
     * position is the adapter index captured when the row was bound. The dialog reads and writes
     * that index directly, without looking the reply up again.
     */
    private fun showEditPopup(position: Int) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_upload_comment)
        val editComment = dialog.findViewById<EditText>(R.id.edtEditComment)
        editComment.text = Editable.Factory.getInstance().newEditable(arrCommentList[position].content)

        dialog.findViewById<TextView>(R.id.txtUpdate).setOnClickListener {
            // Blank or whitespace-only text does nothing and keeps the dialog open. Otherwise the
            // trimmed text is stored, so "  hi " becomes "hi".
            if (editComment.text != null && editComment.text.toString().trim().isNotEmpty()) {
                arrCommentList[position].content = editComment.text.toString().trim()//update content of comment
                // isPending is set and the row rebound before the request starts, so the spinner
                // is already showing when postComment runs.
                arrCommentList[position].isPending = true
                notifyItemChanged(position)
                postComment(arrCommentList[position])
                dialog.dismiss()
            }
        }

        dialog.findViewById<TextView>(R.id.txtCancel).setOnClickListener {
            dialog.dismiss()
        }

        // The dialog is sized to the screen width minus 50dp; if dpToPx(50) returns 150 on a
        // 1080px-wide screen, the width is 930px. Casting context to Activity means the adapter
        // must be built with an Activity context, or this throws ClassCastException.
        val lp = WindowManager.LayoutParams()
        val displaymetrics = DisplayMetrics()
        val display = (context as Activity).windowManager
        display.defaultDisplay.getMetrics(displaymetrics)
        val width = displaymetrics.widthPixels
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = width - Utils.instance!!.dpToPx(50)
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        if (!dialog.isShowing) dialog.show()
    }

    override fun getItemCount(): Int {
        return arrCommentList.size
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {
        val commentItem = arrCommentList[position]

        if (!commentItem.content.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.txtComment).text = commentItem.content
        }

        holder.itemView.findViewById<TextView>(R.id.txtReplyCount).visibility = View.GONE

        // isPending means a request for this row is pending: the spinner replaces the close icon.
        if (commentItem.isPending) {
            holder.itemView.findViewById<ProgressBar>(R.id.progressPost).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.INVISIBLE
        } else {
            holder.itemView.findViewById<ProgressBar>(R.id.progressPost).visibility = View.INVISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.VISIBLE
        }
        // The listener is set again on every bind and captures this bind's commentItem. The
        // spinner is toggled on the views directly and isPending is left unchanged.
        holder.itemView.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            val dialog = AlertDialog.Builder(context).setTitle("Delete comment").setMessage("Are you sure you want to delete this comment?").setCancelable(true)
                .setPositiveButton("Yes") { di, i ->

                    holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.INVISIBLE
                    holder.itemView.findViewById<ProgressBar>(R.id.progressPost).visibility = View.VISIBLE

                    // The delete uses currentUser's token. Both outcomes restore the close icon
                    // and hide the spinner with GONE. Only success removes the reply, and it is
                    // found again by equality rather than by the bound position.
                    CommentList.instance!!.deleteComment(commentItem.mediaId, commentItem.replyId, currentUser.token!!, object : ModelDelegate.LoginApiDelegate {
                        override fun onLoginFailed() {
                            holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.VISIBLE
                            holder.itemView.findViewById<ProgressBar>(R.id.progressPost).visibility = View.GONE
                            Utils.instance!!.showSnackBar(holder.itemView.findViewById(R.id.imgClose), "Unable to delete comment, please try again later")
                        }

                        override fun onLoginSuccess() {
                            holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.VISIBLE
                            holder.itemView.findViewById<ProgressBar>(R.id.progressPost).visibility = View.GONE
                            Utils.instance!!.showSnackBar(holder.itemView.findViewById(R.id.imgClose), "reply deleted")
                            removeReply(commentItem)
                        }

                    })
                }.setNegativeButton("No") { di, i ->
                    di.dismiss()
                }.create()
            dialog.show()
        }

        // Passes the position from this bind. That is why removals and inserts rebind the
        // following rows, so the index stays current.
        holder.itemView.findViewById<TextView>(R.id.txtEdit).setOnClickListener {
            showEditPopup(position)
        }

        // A reply with no user leaves the time, name and avatar views untouched, and its close
        // icon follows only the isPending branch above.
        if (commentItem.user != null) {
            // Runs after the isPending branch, so for other users' replies the close icon is
            // always hidden, even while a request is pending; on one's own it stays hidden then.
            if (commentItem.user!!.userId == currentUser.userId) {
                holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = if (commentItem.isPending) View.INVISIBLE else View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.txtTime).text = Utils.instance!!.getTimeAgo(commentItem.createdAt)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.imgClose).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.txtTime).text = Utils.instance!!.getTimeAgo(commentItem.createdAt)
            }
            if (commentItem.user!!.name != null) {
                holder.itemView.findViewById<TextView>(R.id.txtUserName).text = commentItem.user!!.name
            }

            // A non-empty avatarName builds the avatar path from the user's avatarFolder and avatarName;
            // otherwise only the placeholder is loaded.
            val profilePic = if (commentItem.user!!.avatarName != null && commentItem.user!!.avatarName!!.isNotEmpty())
                // The avatar is circle-cropped. The placeholder shows while the image loads and
                // also replaces it if loading fails.
                Glide.with(context).load(commentItem.user!!.avatarFolder + "40pc/" + commentItem.user!!.avatarName)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user).error(R.drawable.ic_placeholder_user))
            else
                Glide.with(context).load(R.drawable.ic_placeholder_user)
                    .apply(RequestOptions.circleCropTransform())

            profilePic.into(holder.itemView.findViewById<ImageView>(R.id.imgUserPic))

            // Tapping the avatar opens UserProfileActivity with this reply's user attached under
            // the extraUserInfo key.
            holder.itemView.findViewById<ImageView>(R.id.imgUserPic).setOnClickListener {
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra(Const.instance!!.extraUserInfo, commentItem.user!!)
                context.startActivity(intent)
            }
        }
    }

    // The reply's index now: an earlier delete may have moved it (or a reload dropped it) since
    // its row was bound.
    private fun removeReply(reply: ReplyModel) {
        val index = arrCommentList.indexOf(reply)
        if (index < 0) return
        // Removing by the current index keeps the adapter and the list in step, even when rows
        // before this one were deleted after it was bound.
        arrCommentList.removeAt(index)
        notifyItemRemoved(index)
        // Rebinds every row from index onward so their captured edit positions shift down. For
        // example, removing index 2 of 5 leaves 4 rows and rebinds from 2.
        notifyItemRangeChanged(index, arrCommentList.size)
        // Tells the owner a reply left the list. This happens both after a delete and after a
        // failed post.
        itemRemoved.onItemRemoved()
    }

    fun addComment(newCommentModel: ReplyModel) {
        // New replies always go at the end. indexOf returns the first equal element, which is the
        // new one unless an equal reply is already listed.
        arrCommentList.add(newCommentModel)
        val index = arrCommentList.indexOf(newCommentModel)

        notifyItemInserted(index)
        notifyItemRangeChanged(index, arrCommentList.size)
        // The row is shown before the server confirms it. updateComment then either swaps in the
        // server's model or removes the row.
        updateComment(newCommentModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.comment_list_item_raw, parent, false)
        return ReplyViewHolder(view)
    }

    /**
     * Only the stored user is reloaded; rows already on screen keep their old ownership state
     * until they are rebound.
     */
    fun refreshCurrentUser() {
        currentUser = DatabaseHandler(context).getUserByFromType(Const.instance!!.signedInUserType)
    }

    class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // txtReply is hidden once, when each view is created, and binding never makes it
            // visible again.
            view.findViewById<TextView>(R.id.txtReply).visibility = View.GONE
        }
    }
}
