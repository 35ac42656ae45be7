/*
 * Checks what the app does when it starts. Each start raises the open count in MyPrefrance, and
 * the install is reported to the server only while the INSTALL flag is unset. The splash screen
 * loads the feed and report reasons, then opens the dashboard after three seconds. The test works
 * on shared singletons and server state, so before each phase it measures, it empties the installs
 * list and the loaded category, media and report data. A last phase swaps the token in a system
 * property so the server refuses the install, and restores it in finally.
 */
package com.lanvovan

import app.hashtag.utils.MyPrefrance
import com.google.android.material.tabs.TabLayout
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.CategoryModel
import com.lanvovan.model.ReportModel
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.AndroidDeviceIdentifier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    /**
     * Counts install records whose unique_token equals the device id, read under the server lock
     * as every access to its state here is.
     */
    private fun installsOf(device: String) = synchronized(server) {
        val a = server.state().getJSONArray("installs")
        (0 until a.length()).count { a.getJSONObject(it).optString("unique_token") == device }
    }

    /** Job 1: the open is counted, the install reported once; Splash loads and opens the dashboard after 3 s. */
    @Test
    fun startReportsInstallOnceAndSplashOpensDashboard() {
        val app = RuntimeEnvironment.getApplication() as ApplicationClass
        val pref = MyPrefrance.instance
        val device = AndroidDeviceIdentifier.getDeviceId(app)
        // The first start's install report sets INSTALL only once it has gone through, so waiting
        // on the flag makes the count below settled.
        idleUntil("install flag") { pref.getBoolean("INSTALL") }
        assertEquals(1, installsOf(device))
        assertEquals(1, pref.getInt(pref.rateAppOpenCount))

        // a second start: counted, but the install is not sent again
        synchronized(server) { server.state().getJSONArray("installs").let { a -> (a.length() - 1 downTo 0).forEach { a.remove(it) } } }
        // A second onCreate counts as a second start: the count goes from 1 to 2, and with INSTALL
        // already true no install is sent.
        app.onCreate()
        assertEquals(2, pref.getInt(pref.rateAppOpenCount))

        // The category, media and report singletons are emptied first, so the wait below sees what
        // Splash loads and not what the earlier start left.
        GetCategoryList.instance!!.getCategories().clear()
        AppDataHandler.instance!!.mediaList.clear()
        AppDataHandler.instance!!.reports = ArrayList<ReportModel>()
        val splash = launch(SplashActivity::class.java)
        idleUntil("feed, categories and reasons") {
            AppDataHandler.instance!!.mediaList.isNotEmpty() && AppDataHandler.instance!!.reports.isNotEmpty()
        }
        assertEquals(names("reports"), AppDataHandler.instance!!.reports.map { it.reason })
        assertEquals(newestPublished(10), AppDataHandler.instance!!.mediaList.map { it.id })

        // 2900 ms is short of the three-second delay and 3100 ms in total is past it, so the
        // dashboard opens between the two checks.
        advance(2900)
        assertFalse(splash.isFinishing)
        advance(200)
        assertTrue(splash.isFinishing)
        val dashboard = follow(splash, DashboardActivity::class.java)
        val tabs = dashboard.findViewById<TabLayout>(R.id.tabCategory)
        idleUntil("tabs") { tabs.tabCount > 1 }
        // The first tab is Home, followed by the server's category names in their server order.
        assertEquals(listOf("Home") + names("categories"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(0, installsOf(device))

        // a start whose install the server refuses leaves the flag unset
        pref.putBoolean("INSTALL", false)
        val token = System.getProperty("lanvovan.token")
        // Prefixing the token with not- gives one the server refuses; finally puts the old value
        // back so later tests are unaffected.
        System.setProperty("lanvovan.token", "not-$token")
        try {
            app.onCreate()
            GetCategoryList.instance!!.getCategories().clear()
            // The categories call is answered after the install's, so once its refusal arrives the
            // install's refusal has been handled, and the flag check below does not race it.
            var refused = false  // a later call, answered after the install's
            GetCategoryList.instance!!.fetchCategories(object : ModelDelegate.ApiDelegate<CategoryModel> {
                override fun onSuccess(items: ArrayList<CategoryModel>, totalPages: Int) {}
                override fun onError(message: String) { refused = true }
            })
            idleUntil("refusal") { refused }
            assertFalse(pref.getBoolean("INSTALL"))
        } finally {
            System.setProperty("lanvovan.token", token)
        }
    }

    private fun names(key: String) = serverList(key).map { it.getString("name") }

    /** Ids of the newest published, unscheduled media on the server. */
    private fun newestPublished(n: Int) = serverList("media").filter { it.optInt("status") == 1 && it.optInt("scheduled") == 0 }
        .sortedWith(compareByDescending<JSONObject> { it.optLong("created_ms") }.thenByDescending { it.optInt("id") })
        .take(n).map { it.getInt("id") }
}
