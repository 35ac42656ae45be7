/*
 * Exercises the feed's category tabs against the stub ApiServer. File-level helpers add categories
 * and published media to the server state under its lock, set the shadow network to Wi-Fi, mobile
 * or offline, and open the dashboard on a named tab. FeedTest covers listing, paging, pull to
 * refresh, the empty and offline texts and recreation. AutoplayTest covers which row plays under
 * each autoplay setting and when a view is counted. Both undo their server additions and network
 * changes in finally blocks, so a failed assertion still leaves them as they were.
 */
package com.lanvovan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo.DetailedState.CONNECTED
import android.net.NetworkInfo.DetailedState.DISCONNECTED
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.hashtag.utils.MyPrefrance
import cn.jzvd.JZMediaInterface
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.google.android.material.tabs.TabLayout
import com.lanvovan.model.AppDataHandler
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.stub.ApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowView

/** Adds a category with [count] published items (ids from [firstId], the first the newest) to the server. */
private fun ApiServer.addCategory(id: Int, name: String, firstId: Int, count: Int, type: (Int) -> String = { "Video" }) =
    synchronized(this) {
        // Appends the category; every item added below lists this id in its categories array.
        state().getJSONArray("categories").put(JSONObject().put("id", id).put("name", name))
        // Item firstId + it is created 3 days plus it minutes ago, so firstId is the newest: with
        // 25 from 9000, item 9000 is 3 days old and item 9024 is 3 days 24 minutes old.
        repeat(count) { addMedia(firstId + it, id, type(it), 3L * 86400000 + it * 60000L) }
    }

/** Adds a published item of [type] in [category], created [ageMs] ago, owned by user 1 + id % 4. */
private fun ApiServer.addMedia(id: Int, category: Int, type: String, ageMs: Long = 0) = synchronized(this) {
    // Video maps to mp4, GIF to gif and anything else to png; the thumbnail is always a png with
    // the same stem.
    val ext = if (type == "Video") "mp4" else if (type == "GIF") "gif" else "png"
    val file = JSONObject().put("name", "m$id.$ext").put("thumb", "m$id.png").put("width", 640).put("height", 360)
    // Status 1 with scheduled 0 makes the item published. Likes are id % 7 and dislikes id % 3, so
    // item 9000 gets 5 likes, 0 dislikes and owner 1 + 0 = 1.
    state().getJSONArray("media").put(JSONObject().put("id", id).put("title", "Item $id").put("description", "")
        .put("type", type).put("user_id", 1 + id % 4).put("categories", JSONArray().put(category)).put("status", 1)
        .put("scheduled", 0).put("likes", id % 7).put("dislikes", id % 3).put("views", 0).put("downloads", 0)
        .put("created_ms", System.currentTimeMillis() - ageMs).put("files", JSONArray().put(file)))
}

/** Removes the categories and the media a test added. */
private fun ApiServer.removeAdded(categories: List<Int>, ids: IntRange) = synchronized(this) {
    // Pairs each server array with a keep test: categories whose id is in the list and media whose
    // id is in the range are dropped.
    for ((key, keep) in listOf<Pair<String, (JSONObject) -> Boolean>>(
        "categories" to { c -> c.optInt("id") !in categories }, "media" to { m -> m.optInt("id") !in ids })) {
        val a = state().getJSONArray(key)
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (i in a.length() - 1 downTo 0) if (!keep(a.getJSONObject(i))) a.remove(i)
    }
}

/** Puts the device on Wi-Fi or the mobile network, or (null) offline. */
private fun setNetwork(type: Int?) {
    val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    // Builds a NetworkInfo of type t: CONNECTED, available and connected when on, otherwise
    // DISCONNECTED and not connected.
    fun info(t: Int, on: Boolean) = ShadowNetworkInfo.newInstance(if (on) CONNECTED else DISCONNECTED, t, 0, true, on)
    // The Wi-Fi entry is always set, and it is connected only when Wi-Fi is chosen, so a lookup of
    // Wi-Fi by type sees the right state.
    cm.setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, type == TYPE_WIFI))
    // Null leaves no active network, which is how offline is set.
    cm.setActiveNetworkInfo(type?.let { info(it, true) })
}

/** The dashboard with fresh categories from the server, and its list of the tab named [tab]. */
private fun AppTest.openTab(tab: String): Pair<DashboardActivity, View> {
    // Both caches are emptied so the launch loads categories and media again instead of reusing
    // those from an earlier launch.
    GetCategoryList.instance!!.getCategories().clear()
    AppDataHandler.instance!!.mediaList.clear()
    val dashboard = launch(DashboardActivity::class.java)
    val tabs = dashboard.findViewById<TabLayout>(R.id.tabCategory)
    // Waits for more than one tab, which means the server's categories have arrived beside Home.
    idleUntil("tabs") { tabs.tabCount > 1 }
    // first throws if no tab has that text, so a missing category fails the test at once.
    val index = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == tab }
    tabs.getTabAt(index)!!.select()
    // The pager slides to the page on drawn frames, which Robolectric leaves to the test.
    advance(500); dashboard.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
    val adapter = dashboard.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as com.lanvovan.adapter.CategoryTabAdapter
    // A page's fragment has a view only once the pager has created that page, so the test waits
    // for it.
    idleUntil("the tab's list") { adapter.getMediaFragments()[index].view != null }
    return dashboard to adapter.getMediaFragments()[index].view!!
}

/**
 * Gives null when no view holder is bound at that position, such as a row that is off screen or
 * not laid out yet.
 */
private fun RecyclerView.rowAt(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

class FeedTest : AppTest() {

    /**
     * Depth-first search for a shown TextView with exactly this text. Started from the window
     * root, it also reaches texts outside the tab's own view.
     */
    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text && root.isShown -> root
        root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * A finger pulling the list down from its top, as to refresh it. The spinner tells its end through
     * View.onAnimationEnd, which Robolectric's stand-in animations never call: real ones run here, on drawn frames.
     */
    private fun pull(view: View) {
        ShadowView.setUseRealViewAnimations(true)
        try {
            // All events share one down time and are 20 ms apart: a down at y 10, moves to 40, 300
            // and 700, then an up at 700, which is a 690 px pull downward.
            val t = SystemClock.uptimeMillis()
            for ((i, y) in listOf(10f, 40f, 300f, 700f, 700f).withIndex()) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
                if (i == 0) MotionEvent.ACTION_DOWN else if (i == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, view.width / 2f, y, 0))
            val root = view.rootView
            val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
            // getDrawingTime reads the root's AttachInfo.mDrawingTime, and animations are timed by
            // it, so reflection exposes that private field to stamp each frame with the advanced
            // clock.
            val info = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(root)
            val time = info.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }
            // Ten frames, each drawn after a 50 ms advance, carry the spinner's animations through
            // 500 ms.
            repeat(10) { advance(50); time.set(info, SystemClock.uptimeMillis()); root.draw(frame) }
        } finally {
            // Reset in finally, so Robolectric's default animations return even if a frame throws.
            ShadowView.setUseRealViewAnimations(false)
        }
    }

    /** Job 2: a tab lists its media, pages on scrolling, reloads on pull; empty and offline lists say so. */
    @Test
    fun feedListsPagesRefreshesAndReportsEmptyAndOffline() {
        // 25 items in Clips, with an Image wherever it % 3 == 1 and a Video otherwise; Quiet
        // starts with none.
        server.addCategory(90, "Clips", 9000, 25) { if (it % 3 == 1) "Image" else "Video" }
        server.addCategory(91, "Quiet", 9100, 0)
        try {
            setNetwork(TYPE_MOBILE)
            val list = openTab("Clips").second.findViewById<RecyclerView>(R.id.recyclerMediaList)
            idleUntil("rows") { list.rowAt(0) != null }
            val row = list.rowAt(0)!!
            assertEquals("Item 9000", row.text(R.id.txtMediaTitle))
            assertEquals("Asha Rao", row.text(R.id.txtOwnerName))
            // For item 9000, likes are 9000 % 7 = 5 and dislikes 9000 % 3 = 0, and no comments
            // exist for the new id.
            assertEquals(listOf("5", "0", "0"), listOf(R.id.txtLikes, R.id.txtDislike, R.id.txtComment).map { row.text(it) })
            idleUntil("thumbnail") { row.findViewById<JzvdStd>(R.id.videoPlayer).thumbImageView.drawable != null }

            // scrolling near the end loads the second page
            assertEquals(20, list.adapter!!.itemCount)
            // The first page holds 20 of the 25 items; scrolling to the last loaded row asks for
            // page two, which brings the other 5.
            list.scrollToPosition(19)
            idleUntil("second page") { list.adapter!!.itemCount == 25 }

            // pull to refresh reloads from the first page
            server.addMedia(9099, 90, "Image")
            // Brings the list back to its top, since SwipeRefreshLayout takes a pull only when its
            // child cannot scroll up.
            list.scrollToPosition(0)
            advance(100)
            pull(list.parent as SwipeRefreshLayout)
            // Item 9099 was created just now, so it is the newest and heads page one after the
            // reload.
            idleUntil("refreshed") { list.rowAt(0)?.text(R.id.txtMediaTitle) == "Item 9099" }
            // A refresh replaces the list with page one alone, 20 items, rather than adding to the
            // 25.
            assertEquals(20, list.adapter!!.itemCount)

            // an empty list shows its text; offline, a Retry that loads again
            setNetwork(null)
            val (dashboard, quiet) = openTab("Quiet")
            val error = quiet.findViewById<TextView>(R.id.txtError)
            idleUntil("empty text") { error.visibility == View.VISIBLE }
            assertEquals("No data found!", error.text.toString())
            // The empty message and the offline notice with its Retry show at the same time.
            idleUntil("No internet") { "No internet" in shownTexts(dashboard.window.decorView) }
            setNetwork(TYPE_MOBILE)
            server.addMedia(9100, 91, "Video")
            // Retry is found by its shown text, searching from the window root.
            findText(dashboard.window.decorView, "Retry")!!.performClick()
            val rows = quiet.findViewById<RecyclerView>(R.id.recyclerMediaList)
            idleUntil("retried") { rows.rowAt(0)?.text(R.id.txtMediaTitle) == "Item 9100" }
            assertEquals(View.GONE, error.visibility)

            // Rebuilt by the system (as after the process was ended), the tab still lists its own category.
            val rebuilt = controllerOf(dashboard).apply { recreate() }.get() as DashboardActivity
            idleUntil("the rebuilt tab") {
                rebuilt.supportFragmentManager.fragments.any { it.view?.findViewById<RecyclerView>(R.id.recyclerMediaList)?.rowAt(0)?.text(R.id.txtMediaTitle) == "Item 9100" }
            }
        } finally {
            // The id range covers the 25 Clips items as well as 9099 and 9100, which were added
            // later.
            server.removeAdded(listOf(90, 91), 9000..9199)
            setNetwork(TYPE_MOBILE)
        }
    }
}

class AutoplayTest : AppTest() {

    /**
     * Reads an item's views counter from the server's current media list.
     */
    private fun views(id: Int) = serverList("media").first { it.getInt("id") == id }.optInt("views")

    /** Job 3: the most visible row plays per the autoplay settings; one that stays most visible 5 s is a view. */
    @Test
    fun mostVisibleRowPlaysPerSettingAndCountsAViewAfterFiveSeconds() {
        // Eight items, with the fourth (id 9203) a GIF; Next gives the neighbouring tab its own
        // rows.
        server.addCategory(92, "Plays", 9200, 8) { if (it == 3) "GIF" else "Video" }
        server.addCategory(93, "Next", 9300, 2)
        val pref = MyPrefrance.instance
        val (never, wifiOnly, always) = Triple(2, 1, 3)  // the values the settings screen stores
        // mediaInterface is a static field, read with a null receiver, so the test can ask whether
        // anything is playing.
        val media = Jzvd::class.java.getDeclaredField("mediaInterface").apply { isAccessible = true }.get(null) as JZMediaInterface
        try {
            setNetwork(TYPE_MOBILE)
            pref.putInt(pref.autoPlayVideo, always)
            pref.putInt(pref.autoPlayGif, always)
            val (dashboard, page) = openTab("Plays")
            val list = page.findViewById<RecyclerView>(R.id.recyclerMediaList)
            val next = (dashboard.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as com.lanvovan.adapter.CategoryTabAdapter)
                .getMediaFragments().last().view!!.findViewById<RecyclerView>(R.id.recyclerMediaList)
            // Both tabs need bound rows before scrolls can be compared between them.
            idleUntil("rows") { list.rowAt(0) != null && next.rowAt(0) != null }
            // A row counts as playing once its thumbnail is no longer visible; rows defaults to
            // this tab's list.
            fun playing(row: Int, rows: RecyclerView = list) = rows.rowAt(row)!!.findViewById<JzvdStd>(R.id.videoPlayer).thumbImageView.visibility != View.VISIBLE
            // Puts the row in view, then a 1 px smooth scroll makes the list run its scroll
            // handling, which picks the row to play.
            fun show(row: Int) { list.scrollToPosition(row); advance(100); list.smoothScrollBy(0, 1); advance(300) }
            show(0)
            // The tab beside, kept off screen, neither starts nor stops the player when its list moves.
            next.smoothScrollBy(0, 1); advance(300)
            // Row 0 plays and the player is busy, and the neighbouring tab's first row did not
            // take over.
            assertEquals(true, playing(0) && media.isPlaying && !playing(0, next))

            // Video set to never: row 1, a video, must stay still.
            pref.putInt(pref.autoPlayVideo, never)
            show(1)
            assertEquals(false, playing(1) || media.isPlaying)

            // Video set to Wi-Fi only while on mobile data: row 2, a video, must not play.
            pref.putInt(pref.autoPlayVideo, wifiOnly)
            show(2)
            assertEquals(false, playing(2) || media.isPlaying)
            show(3)  // a GIF follows its own setting
            // Row 3 is the GIF, whose setting is still always, so it plays on mobile data.
            assertEquals(true, playing(3) && media.isPlaying)
            // On Wi-Fi the Wi-Fi-only video setting allows row 4 to play.
            setNetwork(TYPE_WIFI)
            show(4)
            assertEquals(true, playing(4) && media.isPlaying)

            // row 4 is most visible for 2 s only, row 5 for 5 s
            advance(2000)
            // Row 4 was most visible for only 2 s before row 5 takes its place.
            show(5)
            advance(5000)
            // Row 5 has stayed most visible past 5 s and gets one view, while item 9204 gets none.
            idleUntil("a view of row 5") { views(9205) == 1 }
            assertEquals(0, views(9204))
        } finally {
            server.removeAdded(listOf(92, 93), 9200..9399)
            setNetwork(TYPE_MOBILE)
            // Releases the static player so no playback carries into a later test.
            Jzvd.releaseAllVideos()
        }
    }
}
