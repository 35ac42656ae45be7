/*
 * Shared helpers and a test of the media detail screen. The helpers read items from the server's
 * state, sign a seed user in by writing it to the database, and get a media model through the
 * app's own GetMediaList page load. They also open the detail and dashboard screens as the app
 * does. The test opens a feed row and checks the fields shown against the server. It then waits
 * for the history entry, taps the owner's picture and closes the screen with an edge swipe.
 */
package com.lanvovan

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** An item of the server's state (media, users, comments) by id, or null. */
fun AppTest.stateItem(collection: String, id: Int): JSONObject? = synchronized(server) {
    // optInt reads a missing id as 0, so such an item can match only id 0.
    val a = server.state().getJSONArray(collection)
    (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optInt("id") == id }
}

/** Signs seed user [id] in as the login dialog leaves it: the server's user in the database as type signedInUserType. */
fun AppTest.signIn(id: Int): UserModel {
    val u = stateItem("users", id)!!
    // bio is read with optString, so a seed user without one gets an empty bio.
    val user = UserModel().apply { userId = id; name = u.getString("name"); bio = u.optString("bio"); token = u.getString("token") }
    DatabaseHandler(app).insertUser(user, Const.instance.signedInUserType)
    return user
}

/** Media [id] as the app parses it from a feed page. */
fun AppTest.media(id: Int): LanvovanMediaModel {
    var found: LanvovanMediaModel? = null
    // first { } throws inside onSuccess if the wanted id is not on the page that loads. The caller
    // then times out.
    GetMediaList.instance!!.loadMediaPage("created_at", 100, Const.instance.homeCategoryId, 1, false, 1, object : ModelDelegate.ApiDelegate<LanvovanMediaModel> {
        override fun onSuccess(items: ArrayList<LanvovanMediaModel>, totalPages: Int) { found = items.first { it.id == id } }
        override fun onError(message: String) = error(message)
    })
    // found is set when the reply runs on the main looper, which idleUntil keeps idling.
    idleUntil("media $id") { found != null }
    return found!!
}

/** The detail screen of media [id], opened as the list opens it. */
fun AppTest.openDetail(id: Int): DetailMediaActivity = launch(DetailMediaActivity::class.java,
    Intent(app, DetailMediaActivity::class.java).putExtra(Const.instance.extraLanvovanMediaModel, media(id)))

/** The dashboard and its Home list, rows shown. */
fun AppTest.dashboardList(): Pair<DashboardActivity, RecyclerView> =
    dashboardHome().let { (dashboard, home) -> dashboard to home.findViewById(R.id.recyclerMediaList) }

val RecyclerView.items get() = (adapter as LanvovanMediaListAdapter).mediaList
/**
 * findViewHolderForAdapterPosition is null for a position that is not laid out, so the !! throws
 * there.
 */
fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

class DetailTest : AppTest() {
    @Test
    fun rowOpensDetailThatEntersHistoryOpensOwnerAndSwipesClosed() {
        val (dashboard, list) = dashboardList()
        val model = list.items[0]
        list.row(0).performClick()
        val detail = follow(dashboard, DetailMediaActivity::class.java)
        val dv = detail.window.decorView
        val item = stateItem("media", model.id)!!
        assertEquals(item.getString("title"), dv.text(R.id.txtMediaTitle))
        assertEquals(stateItem("users", item.getInt("user_id"))!!.getString("name"), dv.text(R.id.txtUserName))
        assertEquals(model.likes.toString(), dv.text(R.id.txtLikes))
        assertEquals(model.dislikes.toString(), dv.text(R.id.txtDislike))

        // A lambda, so each call reads the database anew.
        val history = { DatabaseHandler(app).getMediaByFromType(Const.instance.historyType).map { it.id } }
        advance(4000)
        // At 4 s after opening the item is not yet in history, and at 5 s it is: the entry is
        // written in between.
        assertTrue(model.id !in history())
        advance(1000)
        assertEquals(listOf(model.id), history())

        dv.findViewById<View>(R.id.imgUserPic).performClick()
        val profile = shadowOf(detail).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The profile intent carries the owner as a serializable UserModel under extraUserInfo.
        assertEquals(item.getInt("user_id"), (profile.getSerializableExtra(Const.instance.extraUserInfo) as UserModel).userId)

        // A finger drags from the left edge to 70 % of the width and lifts.
        val t = SystemClock.uptimeMillis()
        val w = dv.width.toFloat()
        val y = dv.height / 2f
        // A down at x = 1, then moves to 20 px and to 30 %, 50 % and 70 % of the width, 50 ms
        // apart, all at half height.
        for ((i, x) in listOf(1f, 20f, 0.3f * w, 0.5f * w, 0.7f * w).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0))
        }
        // The lift at 300 ms ends the drag, and advance lets the delayed work after the swipe run
        // before finishing is checked.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 0.7f * w, y, 0))
        advance(1000)
        assertTrue(detail.isFinishing)
    }
}
