/*
 * Follows one media item's like and dislike through the list row, the local database, the detail
 * screen and the stub server. Starting counts are read from the server first, and each tap is
 * checked as a fixed change from them. Row and detail texts and the database change at once, while
 * the server counters are waited for.
 */
package com.lanvovan

import android.view.View
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Test

class LikeTest : AppTest() {
    /**
     * Ids stored under the liked type in the local database, in the order it returns them.
     */
    private fun liked() = DatabaseHandler(app).getMediaByFromType(Const.instance.likedType).map { it.id }
    /**
     * Reads a counter under the server's lock, the same lock the code that changes its state
     * takes.
     */
    private fun count(id: Int, key: String) = synchronized(server) { stateItem("media", id)!!.optInt(key) }

    @Test
    fun likeInListThenDislikeAndUndoOnDetail() {
        val (dashboard, list) = dashboardList()
        val model = list.items[0]
        val id = model.id
        // Read before any tap, so each later server check is an exact delta from these values.
        val likes = count(id, "likes")
        val dislikes = count(id, "dislikes")

        // In the list: a like is stored in the Liked list, sent, and shown as the count + 1.
        list.row(0).findViewById<View>(R.id.imgLike).performClick()
        assertEquals("${model.likes + 1}", list.row(0).text(R.id.txtLikes))
        assertEquals(listOf(id), liked())
        // The database entry and the new count are in place at once; only the server update is
        // waited for.
        idleUntil("the like on the server") { count(id, "likes") == likes + 1 }

        // On the detail screen the like shows; a dislike replaces it, and the list row follows.
        list.row(0).performClick()
        val detail = follow(dashboard, DetailMediaActivity::class.java).window.decorView
        assertEquals("${model.likes + 1}", detail.text(R.id.txtLikes))
        detail.findViewById<View>(R.id.imgDisLike).performClick()
        // The dislike replaces the like: likes fall back to the start, dislikes rise by one, and
        // the id leaves the Liked list.
        assertEquals("${model.likes}", detail.text(R.id.txtLikes))
        assertEquals("${model.dislikes + 1}", detail.text(R.id.txtDislike))
        assertEquals(emptyList<Int>(), liked())
        idleUntil("the dislike on the server") { count(id, "dislikes") == dislikes + 1 }
        // The dashboard row shows the same counts, so the change made on the detail screen also
        // reaches the list.
        assertEquals("${model.likes}", list.row(0).text(R.id.txtLikes))
        assertEquals("${model.dislikes + 1}", list.row(0).text(R.id.txtDislike))

        // A second tap takes the dislike back, locally only.
        detail.findViewById<View>(R.id.imgDisLike).performClick()
        assertEquals("${model.dislikes}", detail.text(R.id.txtDislike))
        // Undoing removes the dislike's database entry, yet the server's count stays one higher
        // because the undo is not sent.
        assertEquals(false, DatabaseHandler(app).hasLike(id, Const.instance.dislikedType))
        assertEquals(dislikes + 1, count(id, "dislikes"))
    }
}
