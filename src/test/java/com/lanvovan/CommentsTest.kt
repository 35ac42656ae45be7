/*
 * Exercises the comment section of the detail screen against the test server. The top-level
 * helpers read comments from the server's state under its lock, post seed comments through the
 * app's CommentList, and work the edit and confirm dialogs that Robolectric last saw shown. The
 * single test counts the comment-count broadcasts the screen sends on each load. It then goes
 * through signed-out sending, adding a comment, the 7 s refresh, the row controls per owner,
 * editing, deleting, and the end of polling while paused.
 */
package com.lanvovan

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvovan.model.CommentModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/** The comments of media [media] on the server: parent 0 for top-level ones. */
fun AppTest.commentsOn(media: Int, parent: Int = 0): List<JSONObject> = synchronized(server) {
    // Both filters use optInt, so a comment without main_id or parent_id counts it as 0; one
    // without parent_id is therefore taken as top-level.
    val a = server.state().getJSONArray("comments")
    (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optInt("main_id") == media && it.optInt("parent_id") == parent }
}

/** Seed user [user] comments on [media] from another device, through the app's own CommentList. */
fun AppTest.postAs(user: Int, media: Int, text: String): CommentModel {
    // Only the token is taken from the seed user, and posting with that token is what ties the
    // comment to that user.
    val c = CommentModel().apply { this.text = text; mediaId = media; this.user = UserModel().apply { token = stateItem("users", user)!!.getString("token") } }
    CommentList.instance.postComment(c, object : ModelDelegate.ApiSingleDelegate<CommentModel> {
        override fun onSuccess(data: CommentModel) {}
        override fun onError(message: String) = error(message)
    })
    // The app sets c.id from the post's reply. If it stays 0, the wait ends in idleUntil's
    // timeout.
    idleUntil("the comment $text") { c.id != 0 }
    return c
}

/** Types [text] into the edit dialog that is showing and taps Update. */
fun editInDialog(text: String) {
    val dialog = ShadowDialog.getLatestDialog() as Dialog
    dialog.findViewById<EditText>(R.id.edtEditComment).setText(text)
    dialog.findViewById<View>(R.id.txtUpdate).performClick()
}

/**
 * The cast to AlertDialog throws if the latest dialog is some other kind, so this must follow the
 * step that opens the confirmation.
 */
fun confirmDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

/**
 * Sorting by adapter position makes each index follow the list order among the rows now laid out,
 * whatever the order of the child views.
 */
fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.sortedBy { getChildAdapterPosition(it) }

class CommentsTest : AppTest() {
    @Test
    fun listRefreshedEvery7sAddEditAndDeleteOwnComment() {
        val media = 6
        // Each load of the list tells the feed the count; counted here for this media.
        val loads = AtomicInteger()
        // Broadcasts for any other media id are ignored, so loads counts only this screen's loads.
        val counter = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { if (i.getIntExtra(Const.instance.extraMediaId, 0) == media) loads.incrementAndGet() }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, IntentFilter(Const.instance.refreshCommentCountListAction))
        postAs(1, media, "Old tune")  // written earlier by the user who signs in below
        val before = commentsOn(media).size
        val detail = openDetail(media)
        val v = detail.window.decorView
        val recycler = v.findViewById<RecyclerView>(R.id.recyclerComment)
        val input = v.findViewById<EditText>(R.id.edtAddComment)
        // Both conditions are needed: at least one load broadcast, and as many rows as the server
        // held before the screen opened.
        idleUntil("the comments") { loads.get() > 0 && recycler.childCount == before }
        // These extra idles give a second, unwanted load time to show, so the check of exactly one
        // load on opening means something.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }  // time for the replies of any reload
        assertEquals(1, loads.get())
        LocalBroadcastManager.getInstance(app).unregisterReceiver(counter)

        // Signed out, sending opens the login dialog and posts nothing.
        input.setText("Hello")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // The send was refused because the next started activity is the login dialog. The text
        // stays in the input but is replaced below.
        assertEquals(LoginDialogActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        signIn(1)
        // The broadcast lets the open screen pick up the user that signIn wrote to the database,
        // without being relaunched.
        LocalBroadcastManager.getInstance(detail).sendBroadcast(Intent(Const.instance.refreshUserDataAction))
        input.setText("   ")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // A blank text adds no row: the adapter count stays at before.
        assertEquals(before, recycler.adapter!!.itemCount)
        input.setText(" Lovely tune ")
        v.findViewById<View>(R.id.imgSendComment).performClick()
        // The input is cleared at once. The server check below looks for the text without its
        // outer spaces.
        assertEquals("", input.text.toString())
        idleUntil("the comment on the server") { commentsOn(media).any { it.getString("comment") == "Lovely tune" && it.getInt("user_id") == 1 } }
        // The last top-level comment of this media on the server is taken as the one just posted.
        val mine = commentsOn(media).last().getInt("id")

        // Another user's comment shows within 7 s, without edit or delete for this user.
        postAs(2, media, "Nice chords")
        // advance fires the 7 s refresh timer, and idleUntil then waits for that refresh's reply.
        advance(7000)
        idleUntil("the refreshed list") { recycler.childCount == before + 2 }
        // The two newest rows are this user's comment and then user 2's.
        val (own, other) = recycler.rows().takeLast(2)
        assertEquals("Lovely tune", own.text(R.id.txtComment))
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.imgClose).visibility)
        assertEquals("Nice chords", other.text(R.id.txtComment))
        assertEquals(View.GONE, other.findViewById<View>(R.id.imgClose).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.txtEdit).visibility)
        // The earlier own comment, first shown signed out without its controls, now has both.
        val earlier = recycler.rows()[before - 1]
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.imgClose, R.id.txtEdit).map { earlier.findViewById<View>(it).visibility })

        own.findViewById<View>(R.id.txtEdit).performClick()
        editInDialog("Lovely tune, thanks")
        // The server is checked first, then the row, because the row updates only after the reply
        // is handled.
        idleUntil("the edit on the server") { stateItem("comments", mine)!!.getString("comment") == "Lovely tune, thanks" }
        // The row shows the new text with its spinner stopped once the edit is done.
        idleUntil("the edit done") {
            val row = recycler.rows()[before]
            row.findViewById<View>(R.id.progressPost).visibility != View.VISIBLE && row.text(R.id.txtComment) == "Lovely tune, thanks"
        }

        // Index before is still this user's own comment.
        recycler.rows()[before].findViewById<View>(R.id.imgClose).performClick()
        confirmDialog()
        idleUntil("the comment gone from the list") { recycler.childCount == before + 1 }
        assertEquals("Comment deleted", ShadowToast.getTextOfLatestToast())
        assertNull(stateItem("comments", mine))
        // Found from the window root, txtComment here holds the count, which now reads before + 1.
        assertEquals("${before + 1}", v.text(R.id.txtComment))

        // Paused while a refresh is under way, the screen polls no more; resumed, it loads again.
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, IntentFilter(Const.instance.refreshCommentCountListAction))
        // The refresh request goes out before the pause, and its answer may still add a load. For
        // that reason the snapshot is taken only after the answer has had time to arrive.
        advance(7000)  // the 7 s refresh sends its request
        controllerOf(detail).pause()
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }  // its answer arrives
        val paused = loads.get()
        // 21 s covers three 7 s intervals with no new load expected.
        advance(21000)
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(paused, loads.get())
        controllerOf(detail).resume()
        idleUntil("the load on resume") { loads.get() > paused }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(counter)
    }
}
