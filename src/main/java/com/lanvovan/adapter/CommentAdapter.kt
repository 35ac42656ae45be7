/*
 * Binds a list of comments to RecyclerView rows and runs each row's actions: editing through a
 * dialog, deleting after a confirmation, posting new comments, and opening the reply and profile
 * screens. The signed-in user is read from the local database at construction and again by
 * reloadCurrentUser, and it decides which rows offer edit and delete. The list passed in is held
 * by reference and changed in place, and each change here is followed by a notify call so the
 * affected rows rebind. Server work goes through the CommentList singleton, whose callbacks clear
 * isPending, replace or remove entries, and broadcast refreshCommentCountAction or call the
 * ItemRemoved listener.
 */
package com.lanvovan.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.CommentsReplyActivity
import com.lanvovan.R
import com.lanvovan.UserProfileActivity
import com.lanvovan.model.CommentModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils

import kotlinx.android.synthetic.main.comment_list_item_raw.view.*

class CommentAdapter(context: Context,arrCommentList: ArrayList<CommentModel>,viewForsnackBar:View,itemRemove: ModelDelegate.ItemRemoved):
    RecyclerView.Adapter<CommentAdapter.CommentViewHolder>(){

    private val context:Context
    // The caller's own list object, so additions made by the caller and removals made here act on
    // the same entries.
    private val commentList:ArrayList<CommentModel>
    private val snackBarView:View
    // Its userId is compared with each comment's author in onBindViewHolder to decide ownership,
    // and its token authorizes deletes.
    private lateinit var currentUser:UserModel
    // Called only after a successful delete has removed the row from the list.
    private val itemRemovedListener:ModelDelegate.ItemRemoved

    init{
        this.context = context
        this.commentList = arrCommentList
        this.snackBarView = viewForsnackBar
        // Const.instance must be set before the adapter is built, or the `!!` throws a
        // NullPointerException.
        this.currentUser = DatabaseHandler(context).getUserByFromType(Const.instance!!.signedInUserType)
        this.itemRemovedListener = itemRemove
    }

    class CommentViewHolder (view: View):RecyclerView.ViewHolder(view){
    }

    // Read when a delete is confirmed, so the token comes from whichever user was loaded last.
    fun getCurrentUser():UserModel{
        return this.currentUser
    }

    // Posts a comment and reconciles the list with the result. On success the returned model
    // replaces the entry equal to it. Both outcomes broadcast refreshCommentCountAction, so
    // listeners reload the count whether or not the post went through.
    private fun syncComment(commentModel: CommentModel){
        CommentList.getInstance()!!.postComment(commentModel,object :ModelDelegate.ApiSingleDelegate<CommentModel>{
            override fun onSuccess(model:CommentModel) {
                // contains and indexOf match by equals. If no entry equals the returned model, the
                // list is left unchanged and no row is notified.
                if(commentList.contains(model)){
                    val index:Int = commentList.indexOf(model)
                    commentList[index] = model
                    notifyItemChanged(index)
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Const.instance!!.refreshCommentCountAction))
            }

            override fun onError(ErrorMessage: String) {
                // On failure the locally added comment is dropped from the list, so it does not
                // linger as if posted, and the rows after it rebind with their new positions.
                if(commentList.contains(commentModel)){
                    val index:Int = commentList.indexOf(commentModel)
                    commentList.removeAt(index)
                    notifyItemRemoved(index)
                    notifyItemRangeChanged(index,commentList.size)
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Const.instance!!.refreshCommentCountAction))
            }
        })
    }

    // Sends an edit made through the dialog: text, the author's token, mediaId and id. A null
    // text, user or token throws at the `!!` before any request. Edit is only shown on rows whose
    // author matches currentUser.
    private fun postComment(commentModel: CommentModel){
        CommentList.getInstance()!!.editComment(commentModel.text!!,commentModel.user!!.token!!, commentModel.mediaId, commentModel.id, object :ModelDelegate.LoginApiDelegate{
            // A failed edit ends the same way: the spinner stops.
            override fun onLoginFailed() = onLoginSuccess()

            override fun onLoginSuccess() {
                // Once the edit is done (CommentList.editComment reports it here), isPending is
                // cleared so the row's spinner stops and the close icon returns. A comment no
                // longer listed (deleted or reloaded meanwhile) has no row to update.
                var index:Int = commentList.indexOf(commentModel)
                if(index < 0) return
                commentList[index].isPending = false
                notifyItemChanged(index)
            }
        })
    }

    // The position comes from the row's listener as it was at bind time. The dialog opens
    // prefilled with that comment's text.
    private fun showEditDialog(position:Int){
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_upload_comment)
        val edtComment = dialog.findViewById<EditText>(R.id.edtEditComment)
        // The current text is wrapped in an Editable so the user edits from it rather than from an
        // empty field.
        edtComment.text = Editable.Factory.getInstance().newEditable(commentList[position].text)

        dialog.findViewById<TextView>(R.id.txtUpdate).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Blank or whitespace-only input does nothing and leaves the dialog open. Accepted
                // text is trimmed before it is stored.
                if(edtComment.text != null && edtComment.text.toString().trim().isNotEmpty()){
                    // The local text changes before the request and is kept either way, since both
                    // callbacks in postComment only clear isPending.
                    commentList[position].text = edtComment.text.toString().trim()
                    // isPending marks the edit as in flight; onBindViewHolder shows the progress
                    // bar and hides the close icon for it. It is set and notified before the
                    // request so the spinner appears immediately.
                    commentList[position].isPending = true
                    notifyItemChanged(position)
                    // The same object held in the list is passed, so the callback's indexOf finds
                    // it again.
                    postComment(commentList[position])
                    dialog.dismiss()
                }
            }
        })

        dialog.findViewById<TextView>(R.id.txtCancel).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        val lp = WindowManager.LayoutParams()
        val displaymetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
        val width = displaymetrics.widthPixels
        lp.copyFrom(dialog.window!!.attributes)
        // Screen width minus 50dp. For example, if dpToPx(50) returns 150 on a 1080-pixel-wide
        // screen, the dialog is 930 pixels wide.
        lp.width = width - Utils.getInstance()!!.dpToPx(50)
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp
        if(!dialog.isShowing)
            dialog.show()
    }

    override fun getItemCount(): Int {
        return this.commentList.size
    }

    // Entry point for a new comment. It marks the comment pending so its row shows the spinner,
    // then posts it. The recursive call happens at most once, because the second call sees
    // isPending already true and goes to syncComment.
    fun uploadComment(commentModel:CommentModel){
        if(commentModel.isPending)
            syncComment(commentModel)
        else{
            commentModel.isPending = true
            uploadComment(commentModel)
        }
    }

    // Listeners capture this bind's position and commentModel; the edit action uses them when
    // tapped, the delete finds the comment's index again when the server answers.
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val commentModel:CommentModel = commentList[position]
        commentModel.text?.let{
            if(it.isNotEmpty()){
                holder.itemView.txtComment.text = commentModel.text
            }
        }

        // A replyCount above zero is shown; zero or less hides the label entirely.
        if(commentModel.replyCount>0){
            holder.itemView.txtReplyCount.visibility = View.VISIBLE
            // For example, a replyCount of 3 shows "3 Replies".
            holder.itemView.txtReplyCount.text = commentModel.replyCount.toString() + " Replies"
        }else
            holder.itemView.txtReplyCount.visibility = View.GONE

        // INVISIBLE keeps the close icon's space, so the row does not shift while the spinner
        // shows. The ownership check further down sets imgClose again whenever the comment has a
        // user, so this branch's imgClose value only stands for comments without one.
        if(commentModel.isPending){
            holder.itemView.progressPost.visibility = View.VISIBLE
            holder.itemView.imgClose.visibility = View.INVISIBLE
        }else{
            holder.itemView.progressPost.visibility = View.INVISIBLE
            holder.itemView.imgClose.visibility = View.VISIBLE
        }

        holder.itemView.txtEdit.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                showEditDialog(position)
            }
        })

        holder.itemView.imgClose.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                val dialog: AlertDialog = AlertDialog.Builder(context)
                    .setTitle("Delete")
                    .setMessage("Are you sure you want to delete this comment?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",object :DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The row switches to the spinner directly on its views while the
                            // request runs, and both callbacks restore the close icon.
                            holder.itemView.imgClose.visibility = View.GONE
                            holder.itemView.progressPost.visibility = View.VISIBLE
                            // The token is taken from currentUser at the moment of the tap, so a
                            // reloadCurrentUser before then takes effect.
                            CommentList.getInstance()!!.deleteComment(commentModel.mediaId,commentModel.id,getCurrentUser().token!!,object :
                                ModelDelegate.LoginApiDelegate{
                                override fun onLoginFailed() {
                                    holder.itemView.imgClose.visibility = View.VISIBLE
                                    holder.itemView.progressPost.visibility = View.GONE
                                    // On failure the list is left unchanged and the message is
                                    // anchored to the row's close icon.
                                    Utils.getInstance()!!.showSnackBar(holder.itemView.imgClose,"Unable to delete comment, please try again later")
                                }

                                override fun onLoginSuccess() {
                                    holder.itemView.imgClose.visibility = View.VISIBLE
                                    holder.itemView.progressPost.visibility = View.GONE
                                    Utils.getInstance()!!.showToast((context as Activity),"Comment deleted")
                                    // The comment's index now, as an earlier delete may have moved it
                                    // (or a reload dropped it) since this row was bound.
                                    val index:Int = commentList.indexOf(commentModel)
                                    if(index < 0) return
                                    commentList.removeAt(index)
                                    notifyItemRemoved(index)
                                    // Rows from index onward rebind because the edit listeners
                                    // captured their position at bind time. For example, after
                                    // removing index 2 of 5, the rows now at 2 and 3 rebind and
                                    // capture those positions.
                                    notifyItemRangeChanged(index,commentList.size)
                                    // Runs after the list and rows are updated, so the listener
                                    // sees the new size.
                                    itemRemovedListener.onItemRemoved()
                                }
                            })
                        }
                    })
                    .setNegativeButton("No", object :DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            di?.dismiss()
                        }
                    }).create()
                dialog.show()
            }
        })

        holder.itemView.txtReply.text = "Reply"

        commentModel.user?.let{
            // The elapsed time from createdAt is followed by a bullet separator, and it is only
            // set when the comment has a user.
            holder.itemView.txtTime.text = Utils.getInstance()!!.getTimeAgo(commentModel.createdAt) + " \u2022"
            // Only the current user's own comments show delete and edit; others lose both. While
            // an edit is in flight the close icon stays hidden behind the spinner.
            if(it.userId == currentUser.userId){
                holder.itemView.imgClose.visibility = if(commentModel.isPending) View.INVISIBLE else View.VISIBLE
                holder.itemView.txtEdit.visibility = View.VISIBLE
            }else{
                holder.itemView.imgClose.visibility = View.GONE
                holder.itemView.txtEdit.visibility = View.GONE
            }

            it.name?.let{b->
                holder.itemView.txtUserName.text = b
            }

            // With a non-empty avatarName, the placeholder and error images cover loading and
            // failure. Otherwise only the circle crop is needed, since the placeholder drawable
            // itself is loaded.
            val options = it.avatarName?.let { avatarName ->
                if(avatarName.isNotEmpty())
                    RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user).error(R.drawable.ic_placeholder_user)
                else
                    RequestOptions.circleCropTransform()
            }?:RequestOptions.circleCropTransform()

            // Profile picture is loaded from the user's base path plus the "40pc/" thumbnail folder
            val requestBuilder = it.avatarName?.let { avatarName ->
                if(avatarName.isNotEmpty())
                    Glide.with(context).load(it.avatarFolder + "40pc/" + it.avatarName)
                else
                    Glide.with(context).load(R.drawable.ic_placeholder_user)
            }?: Glide.with(context).load(R.drawable.ic_placeholder_user)

            // The options apply to whichever source was chosen, so the placeholder drawable is
            // also cropped to a circle.
            requestBuilder.apply(options).into(holder.itemView.imgUserPic)

            holder.itemView.imgUserPic.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent:Intent = Intent(context,UserProfileActivity::class.java)
                    // The author object travels as an extra, which needs UserModel to be
                    // Parcelable or Serializable for this putExtra overload.
                    intent.putExtra(Const.instance!!.extraUserInfo,it)
                    context.startActivity(intent)
                }
            })
        }

        // The reply count and the Reply label both open the reply screen for this comment.
        holder.itemView.txtReplyCount.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                val intent:Intent = Intent(context, CommentsReplyActivity::class.java)
                intent.putExtra(Const.instance!!.extraCommentModel,commentModel)
                context.startActivity(intent)
            }
        })

        holder.itemView.txtReply.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent:Intent = Intent(context, CommentsReplyActivity::class.java)
                intent.putExtra(Const.instance!!.extraCommentModel,commentModel)
                context.startActivity(intent)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): CommentViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies layout params.
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.comment_list_item_raw,parent,false)
        return CommentViewHolder(itemView)
    }

    // Rows already bound keep their edit and delete visibility until they rebind.
    fun reloadCurrentUser(){
        this.currentUser = DatabaseHandler(context).getUserByFromType(Const.instance!!.signedInUserType)
    }
}
