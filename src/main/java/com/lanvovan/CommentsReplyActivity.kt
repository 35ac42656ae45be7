/*
 * Shows one comment with its replies, lets the signed-in user post a reply, and lets them edit or
 * delete the comment. onCreate reads the CommentModel from the intent extras and the signed-in
 * user from DatabaseHandler, then fills the shared replys list and hands it to ReplyAdapter.
 * Replies reload on a loop: onResume posts runnableUpdateComment after updateDelay, the runnable
 * sends a local refreshReplyDataAction broadcast, refreshReceiver calls refreshComment, and each
 * reload result posts the runnable again. onPause removes the pending runnable, and onDestroy
 * unregisters both receivers that onCreate registered. runnableUpdateComment is lateinit, so
 * onCreate must assign it before onResume or onPause run.
 */
package com.lanvovan

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.adapter.ReplyAdapter
import com.lanvovan.model.CommentModel
import com.lanvovan.model.ReplyModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils

import kotlinx.android.synthetic.main.activity_comments_reply.*

class CommentsReplyActivity : AppCompatActivity() {

    // Comes from the intent extra in onCreate. It is replaced by each successful refreshComment
    // and changed in place by the edit dialog.
    private lateinit var commentModel: CommentModel
    // The same list object is passed to ReplyAdapter. refreshComment clears and refills it in
    // place, then notifies the adapter, so the adapter keeps seeing current data.
    private val replys = ArrayList<ReplyModel>()
    // Read once in onCreate. Its userId decides whether the delete button is shown, and its token
    // authorises deleteComment.
    private lateinit var loggedInUser: UserModel

    // Assigned in onCreate after setupViews has run. setupViews only refers to it inside a click
    // listener, through addReplyToList.
    private lateinit var replyAdapter: ReplyAdapter

    // Hides the delete button and shows the progress indicator while editComment runs. Both
    // callbacks restore the same state, so a failed edit shows no message, and the new text stays
    // on screen.
    private fun submitComment(model: CommentModel) {
        imgClose.visibility = View.INVISIBLE
        progressPost.visibility = View.VISIBLE
        // The token is the comment author's, not loggedInUser's. The !! operators throw
        // NullPointerException if text, user or token is null.
        CommentList.instance!!.editComment(model.text!!, model.user!!.token!!, model.mediaId, model.id, object : ModelDelegate.LoginApiDelegate {
            override fun onLoginFailed() {
                imgClose.visibility = View.VISIBLE
                progressPost.visibility = View.GONE
            }

            override fun onLoginSuccess() {
                imgClose.visibility = View.VISIBLE
                progressPost.visibility = View.GONE
            }
        })
    }

    // Sets up the toolbar with an empty title and an up arrow, which onOptionsItemSelected
    // handles.
    private fun setupViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A null or empty comment text leaves txtComment with its layout text.
        if (!commentModel.text.isNullOrEmpty()) {
            txtComment.text = commentModel.text
        }
        bindUserHeader()

        // The stored user is read again on every tap, so a login finished in LoginDialogActivity
        // takes effect without recreating this screen.
        imgSendComment.setOnClickListener { view ->
            val dbHandler = DatabaseHandler(this)
            // When the stored user's userId equals noUserId, the login screen
            // opens instead of posting.
            if (dbHandler.getUserByFromType(Const.instance!!.signedInUserType).userId != Const.instance!!.noUserId) {
                // Input of only spaces trims to length 0, so nothing is posted and the field is
                // not cleared.
                if (edtAddComment.text.toString().trim().length != 0) {
                    addReplyToList()
                    Utils.instance!!.hideKeyboard(this, view)
                    edtAddComment.text.clear()
                }
            }
            else
            {
                startActivity(Intent(this,LoginDialogActivity::class.java))
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        }
    }

    // Builds a reply from the trimmed input and links it to the shown comment through mediaId and
    // commentId. It is flagged pending, attributed to the user freshly read from the database, and
    // passed to the adapter.
    private fun addReplyToList() {
        val dbHandler = DatabaseHandler(this)
        val user = dbHandler.getUserByFromType(Const.instance!!.signedInUserType)
        val reply = ReplyModel()
        reply.content = edtAddComment.text.toString().trim()
        reply.mediaId = commentModel.mediaId
        reply.user = user
        reply.isPending = true
        reply.commentId = commentModel.id

        replyAdapter.addComment(reply)

        // Shows the list when replys has items and the error message otherwise. The same rule is
        // applied after a failed refresh, after an item is removed and at startup.
        if (replys.size > 0) {
            txtErrorMessage.visibility = View.GONE
            recyclerReplys.visibility = View.VISIBLE
        } else {
            txtErrorMessage.visibility = View.VISIBLE
            recyclerReplys.visibility = View.GONE
        }
    }

    // Does nothing when the comment has no user. updateReceiver calls it again after user data
    // changes.
    private fun bindUserHeader() {
        if (commentModel.user != null) {
            if (commentModel.user!!.name != null) {
                txtUserName.text = commentModel.user!!.name
            }

            // The avatar URL is avatarFolder + "40pc/" + avatarName. If avatarName is null or empty, the
            // placeholder image is loaded instead.
            if (commentModel.user!!.avatarName != null && commentModel.user!!.avatarName!!.isNotEmpty() && commentModel.user!!.avatarName!!.length > 0) {
                // The image is cropped to a circle, and the placeholder shows both while it loads
                // and if loading fails.
                Glide.with(this)
                        .load(commentModel.user!!.avatarFolder + "40pc/" + commentModel.user!!.avatarName)
                        .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user).error(R.drawable.ic_placeholder_user))
                        .into(imgUserPic)
            } else {
                Glide.with(this)
                        .load(R.drawable.ic_placeholder_user)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imgUserPic)
            }

            // Passes the comment's user to UserProfileActivity as an extra.
            imgUserPic.setOnClickListener {
                val intent = Intent(this, UserProfileActivity::class.java)
                intent.putExtra(Const.instance!!.extraUserInfo, commentModel.user!!)
                startActivity(intent)
            }
        }
    }

    // Reloads the comment by mediaId and id. Success replaces commentModel and the replies. The
    // error "comment not found" closes the screen, and any other error keeps the current data.
    // Both paths schedule the next reload.
    fun refreshComment() {
        CommentList.instance!!.loadComment(commentModel.mediaId, commentModel.id, object : ModelDelegate.ApiSingleDelegate<CommentModel> {
            override fun onSuccess(model: CommentModel) {
                commentModel = model
                replys.clear()
                replys.addAll(commentModel.replies)
                replyAdapter.notifyDataSetChanged()

                if (commentModel.user!!.userId == loggedInUser.userId) {
                    txtTime.text = Utils.instance!!.getTimeAgo(commentModel.createdAt)
                } else {
                    txtTime.text = Utils.instance!!.getTimeAgo(commentModel.createdAt)
                }
                // Removing first leaves at most one pending run. For example, a broadcast from
                // elsewhere while a run is waiting cancels that run, so the next one fires
                // updateDelay after this response instead of twice.
                handler.removeCallbacks(runnableUpdateComment)
                handler.postDelayed(runnableUpdateComment, updateDelay)
            }

            override fun onError(errorMessage: String) {
                // An exact, case-sensitive match on the server's message.
                if (errorMessage == "comment not found") {
                    finish()
                }
                handler.removeCallbacks(runnableUpdateComment)
                handler.postDelayed(runnableUpdateComment, updateDelay)

                if (replys.size > 0) {
                    txtErrorMessage.visibility = View.GONE
                    recyclerReplys.visibility = View.VISIBLE
                } else {
                    txtErrorMessage.visibility = View.VISIBLE
                    recyclerReplys.visibility = View.GONE
                }
            }

        })
    }

    // Exceptions from refreshComment are caught and printed, so a failed reload does not crash the
    // activity.
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                refreshComment()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Handles refreshUserDataAction. It rebinds the header and lets the adapter pick up the
    // current user before redrawing every row.
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                bindUserHeader()
                replyAdapter.refreshCurrentUser()
                replyAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // With no Looper argument, the Handler binds to the thread that creates the activity, so the
    // runnable runs on the UI thread.
    private val handler = Handler()
    // 7000 ms is the wait from scheduling until the next refresh broadcast.
    private val updateDelay: Long = 7000
    private lateinit var runnableUpdateComment: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments_reply)
        // The cast throws if the extra is missing or is not a CommentModel.
        commentModel = intent.extras?.get(Const.instance!!.extraCommentModel) as CommentModel

        val dbHandler = DatabaseHandler(this)
        loggedInUser = dbHandler.getUserByFromType(Const.instance!!.signedInUserType)

        setupViews()

        // The delete button is shown only when the comment's author has the signed-in user's
        // userId. The !! throws if the comment has no user.
        if (commentModel.user!!.userId == loggedInUser.userId) {
            imgClose.visibility = View.VISIBLE
            txtTime.text = Utils.instance!!.getTimeAgo(commentModel.createdAt)
        } else {
            imgClose.visibility = View.GONE
            txtTime.text = Utils.instance!!.getTimeAgo(commentModel.createdAt)
        }

        // The initial replies come from the passed model, so the list shows before the first
        // network reload.
        replys.addAll(commentModel.replies)

        // The removal callback reapplies the rule that shows the list or the empty message.
        replyAdapter = ReplyAdapter(this@CommentsReplyActivity, replys, object : ModelDelegate.ItemRemoved {
            override fun onItemRemoved() {
                if (replys.size > 0) {
                    txtErrorMessage.visibility = View.GONE
                    recyclerReplys.visibility = View.VISIBLE
                } else {
                    txtErrorMessage.visibility = View.VISIBLE
                    recyclerReplys.visibility = View.GONE
                }
            }
        })
        recyclerReplys.layoutManager = LinearLayoutManager(this)
        recyclerReplys.itemAnimator = DefaultItemAnimator()
        recyclerReplys.adapter = replyAdapter

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter(Const.instance!!.refreshReplyDataAction))

        // Periodically asks for the comment and its replies to be reloaded
        runnableUpdateComment = Runnable {
            // Refreshing through a broadcast sends timed reloads and outside refresh requests
            // through the same receiver.
            LocalBroadcastManager.getInstance(this@CommentsReplyActivity).sendBroadcast(Intent(Const.instance!!.refreshReplyDataAction))
        }

        // Asks for confirmation first. Yes hides the button, shows progress and calls
        // deleteComment. Success shows a snackbar and closes the screen. Failure restores the
        // button and reports the error.
        imgClose.setOnClickListener {
            val dialog = AlertDialog.Builder(this@CommentsReplyActivity)
                    .setTitle("Delete comment")
                    .setMessage("Are you sure you want to delete this comment?")
                    .setCancelable(true)
                    .setPositiveButton("Yes") { dialogInterface, i ->
                        imgClose.visibility = View.GONE
                        progressPost.visibility = View.VISIBLE
                        CommentList.instance!!.deleteComment(commentModel.mediaId, commentModel.id, loggedInUser.token!!, object : ModelDelegate.LoginApiDelegate {
                            override fun onLoginFailed() {
                                imgClose.visibility = View.VISIBLE
                                progressPost.visibility = View.GONE
                                Utils.instance!!.showSnackBar(imgClose, "Unable to delete comment, please try again later")
                            }

                            override fun onLoginSuccess() {
                                imgClose.visibility = View.VISIBLE
                                progressPost.visibility = View.GONE
                                Utils.instance!!.showSnackBar(imgClose, "Comment deleted")
                                finish()
                            }
                        })
                    }
                    .setNegativeButton("No") { dialog, which ->
                        dialog.dismiss()
                    }.create()

            dialog.show()
        }

        // Opens an untitled dialog prefilled with the current text. Update writes the trimmed text
        // to the model and screen at once, marks it pending, then submits it. Blank input keeps
        // the dialog open.
        txtEdit.setOnClickListener {
            val dialog = Dialog(this@CommentsReplyActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_upload_comment)

            val editText: EditText = dialog.findViewById<EditText>(R.id.edtEditComment)
            editText.text = Editable.Factory.getInstance().newEditable(commentModel.text)
            dialog.findViewById<TextView>(R.id.txtUpdate).setOnClickListener {
                if (editText.text != null && editText.text.toString().trim().length > 0) {
                    Utils.instance!!.hideKeyboard(this, it)
                    commentModel.text = editText.text.toString().trim()
                    commentModel.isPending = true
                    txtComment.text = editText.text.toString().trim()
                    submitComment(commentModel)
                    dialog.dismiss()
                }
            }

            dialog.findViewById<TextView>(R.id.txtCancel).setOnClickListener {
                dialog.dismiss()
            }

            // The dialog width is the screen width minus dpToPx(50). If that returns 150, a 1080
            // px wide screen gives a 930 px dialog. The height wraps the content.
            val lp = WindowManager.LayoutParams()
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val screenWidth = displaymetrics.widthPixels
            // Copying the current attributes first keeps the dialog's other window settings, and
            // only width, height and gravity are overridden.
            lp.copyFrom(dialog.window!!.attributes)
            lp.width = (screenWidth) - Utils.instance!!.dpToPx(50)
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            dialog.window!!.attributes = lp

            if (!dialog.isShowing) {
                dialog.show()
            }
        }

        // Registered so that user-data changes made elsewhere redraw the header and the reply
        // rows.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter(Const.instance!!.refreshUserDataAction))


        // Sets the initial visibility from the replies passed in.
        if (replys.size > 0) {
            txtErrorMessage.visibility = View.GONE
            recyclerReplys.visibility = View.VISIBLE
        } else {
            txtErrorMessage.visibility = View.VISIBLE
            recyclerReplys.visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        }
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
        }
    }

    // The toolbar's up arrow behaves like the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Stops the pending timed refresh while the screen is not in the foreground.
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnableUpdateComment)
    }

    // Starts the refresh cycle. The first broadcast is sent updateDelay (7 s) after the activity
    // resumes.
    override fun onResume() {
        super.onResume()
        handler.postDelayed(runnableUpdateComment, updateDelay)
    }

}
