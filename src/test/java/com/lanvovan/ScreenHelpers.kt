/*
 * Helpers shared by the screen tests. They launch the dashboard and reach its Home list, collect
 * the visible texts under a view, grant storage permissions, and read the server's state arrays
 * under its lock.
 */
package com.lanvovan

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanvovan.adapter.CategoryTabAdapter
import com.lanvovan.model.AppDataHandler
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches the dashboard with the server's first feed page (not a cached one); returns it and its Home list's view. */
fun AppTest.dashboardHome(): Pair<DashboardActivity, View> {
    AppDataHandler.instance!!.mediaList.clear()
    val dashboard = launch(DashboardActivity::class.java)
    val tabs = dashboard.findViewById<ViewPager>(R.id.viewPager).adapter as CategoryTabAdapter
    // The first tab's fragment, its view and its bound row 0 may each still be null right after
    // launch, so all of them are checked with safe calls.
    idleUntil("the Home rows") {
        tabs.getMediaFragments().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recyclerMediaList)
            ?.findViewHolderForAdapterPosition(0) != null
    }
    return dashboard to tabs.getMediaFragments()[0].view!!
}

/** The texts of the shown TextViews under [view] (snackbars included, once the looper has run). */
fun shownTexts(view: View): List<String> = when {
    // isShown is false under any hidden ancestor, so a hidden branch is skipped whole.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    // The traversal is depth first, so texts come in child order.
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Both storage permissions are granted to the application, so file reads and writes pass
 * permission checks.
 */
fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** The entries of one of the server's state arrays, read under its lock. */
fun AppTest.serverList(key: String): List<JSONObject> = synchronized(server) {
    // The returned list is new, but its JSONObjects are the same objects held in the server's
    // state.
    server.state().getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}
