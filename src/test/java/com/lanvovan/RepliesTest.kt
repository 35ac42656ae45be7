/*
 * Exercises the reply screen end to end against the test server. First, a reply from another user
 * is posted through CommentList, and the comment's row on the detail screen opens
 * CommentsReplyActivity. There the signed-in user adds, edits and deletes their own replies and
 * watches a refused reply drop out. Finally the user edits and deletes the comment itself.
 * Requests complete asynchronously, so each step waits on both the server state (commentsOn,
 * stateItem) and the list rows before moving on.
 */
package com.lanvovan

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.ReplyModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RepliesTest : AppTest() {
    @Test
    fun replyScreenListsAddsEditsDeletesRepliesAndTheComment() {
        val media = 7
        signIn(1)
        val comment = postAs(1, media, "Which park?").id
        // User 3's token makes this first reply someone else's, which is why its delete button is
        // hidden further down.
        val reply = ReplyModel().apply {
            content = "Cubbon Park"; mediaId = media; commentId = comment
            user = UserModel().apply { token = stateItem("users", 3)!!.getString("token") }
        }
        CommentList.instance.postReply(reply, object : ModelDelegate.ApiSingleDelegate<ReplyModel> {
            override fun onSuccess(data: ReplyModel) {}
            override fun onError(message: String) = error(message)
        })
        // replyId stays 0 until the post completes, so this waits for the reply to be saved.
        idleUntil("the reply") { reply.replyId != 0 }

        // The comment's row on the detail screen opens its reply screen.
        val detail = openDetail(media)
        val comments = detail.findViewById<RecyclerView>(R.id.recyclerComment)
        idleUntil("the comment row") { comments.rows().any { it.text(R.id.txtComment) == "Which park?" } }
        val row = comments.rows().first { it.text(R.id.txtComment) == "Which park?" }
        assertEquals("1 Replies", row.text(R.id.txtReplyCount))
        row.findViewById<View>(R.id.txtReplyCount).performClick()
        val screen = follow(detail, CommentsReplyActivity::class.java)
        val v = screen.window.decorView
        val replies = v.findViewById<RecyclerView>(R.id.recyclerReplys)
        assertEquals("Which park?", v.text(R.id.txtComment))
        assertEquals(listOf("Cubbon Park"), replies.rows().map { it.text(R.id.txtComment) })
        assertEquals(View.GONE, replies.rows()[0].findViewById<View>(R.id.imgClose).visibility)

        v.findViewById<EditText>(R.id.edtAddComment).setText("Thanks!")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // The wait matches the server entry by both text and user 1, so the other user's reply
        // can't satisfy it.
        idleUntil("the reply on the server") { commentsOn(media, comment).any { it.getString("comment") == "Thanks!" && it.getInt("user_id") == 1 } }
        // The newest reply is last in the server's list for this comment, so this is the id of the
        // reply just added.
        val mine = commentsOn(media, comment).last().getInt("id")
        idleUntil("the reply listed") { replies.rows().map { it.text(R.id.txtComment) } == listOf("Cubbon Park", "Thanks!") }

        replies.rows()[1].findViewById<View>(R.id.txtEdit).performClick()
        editInDialog("Thanks a lot!")
        idleUntil("the edited reply") { stateItem("comments", mine)!!.getString("comment") == "Thanks a lot!" }
        // The wait requires both the hidden progress indicator and the new text, so the next step
        // never acts on a row still busy with the edit.
        idleUntil("the edit done") {
            val row = replies.rows()[1]
            row.findViewById<View>(R.id.progressPost).visibility != View.VISIBLE && row.text(R.id.txtComment) == "Thanks a lot!"
        }

        // Two own replies deleted, the second while the first one's answer is on its way (main looper messages run
        // one by one until the server has taken the first): that answer shifts the list, so the second is found anew.
        v.findViewById<EditText>(R.id.edtAddComment).setText("See you")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // The three rows are the other user's reply, the edited reply, and See you.
        idleUntil("the second reply listed") { replies.rows().size == 3 && commentsOn(media, comment).size == 3 }
        val looper = shadowOf(Looper.getMainLooper())
        replies.rows()[1].findViewById<View>(R.id.imgClose).performClick()
        confirmDialog()
        // This runs main-looper messages one at a time, sleeping while idle, only as long as the
        // server still holds three replies. It stops as soon as the first delete is taken, before
        // that delete's answer is handled. The 2000 rounds bound the wait.
        repeat(2000) { if (commentsOn(media, comment).size == 3) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        replies.rows()[2].findViewById<View>(R.id.imgClose).performClick()
        confirmDialog()
        // Both the adapter count and the laid-out child count must drop to one, so the data and
        // the views agree.
        idleUntil("the replies gone from the list") { replies.adapter!!.itemCount == 1 && replies.childCount == 1 }
        assertNull(stateItem("comments", mine))

        // A reply the server refuses (a token it no longer knows) leaves the list again.
        DatabaseHandler(app).insertUser(signIn(1).apply { token = "expired" }, Const.instance.signedInUserType)
        v.findViewById<EditText>(R.id.edtAddComment).setText("Lost words")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // The reply is listed at once, before the server answers, and the refusal then removes it.
        assertEquals(2, replies.adapter!!.itemCount)
        idleUntil("the refused reply gone") { replies.adapter!!.itemCount == 1 }

        // The comment itself: edit, then delete, which closes the screen.
        v.findViewById<View>(R.id.txtEdit).performClick()
        editInDialog("Which park was it?")
        idleUntil("the edited comment") { stateItem("comments", comment)!!.getString("comment") == "Which park was it?" }
        idleUntil("the comment's new text") { v.text(R.id.txtComment) == "Which park was it?" }
        v.findViewById<View>(R.id.imgClose).performClick()
        confirmDialog()
        idleUntil("the screen closed") { screen.isFinishing }
        // After the screen closes, neither the comment nor any reply on it remains on the server.
        assertTrue(commentsOn(media).none { it.getInt("id") == comment } && commentsOn(media, comment).isEmpty())
    }
}
