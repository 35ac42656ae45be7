/*
 * Drives the dashboard's drawer and back button in one Robolectric test built on AppTest's
 * dashboardHome. It checks the version label, then reads the chooser that the share row starts and
 * the view intent that the rate row starts. Last, it walks the back button through closing a list
 * row's share panel, the exit hint and the exit. Started intents are taken from the shadow
 * activity's queue in start order, so each click is followed by its own read.
 */
package com.lanvovan

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 21: the drawer's share and rate rows, its version text, and tapping back twice to exit. */
class DrawerTest : AppTest() {
    @Test
    fun drawerSharesAndRatesTheAppShowsTheVersionAndBackTwiceExits() {
        val (dashboard, list) = dashboardHome()
        assertEquals("version 1.0.4", dashboard.findViewById<TextView>(R.id.txtVersion).text)

        dashboard.findViewById<View>(R.id.llShareApp).performClick()
        // nextStartedActivity takes the oldest started intent not yet read, which here is the
        // chooser from the click just made.
        val chooser = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent as its EXTRA_INTENT; the !! fails the test if
        // it is absent.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Const.instance.appReviewText + "\n" + Const.instance.helpUrl, share.getStringExtra(Intent.EXTRA_TEXT))

        // Rate: the store app where one is installed, else the store's web page.
        shadowOf(dashboard.application).checkActivities(true)
        // Registers a viewer activity for ACTION_VIEW on a uri; with checkActivities(true), only
        // such registered uris can be started.
        val handles = { uri: Uri -> shadowOf(dashboard.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, uri),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer.example"; name = "Viewer" } }) }
        // At first only the web page resolves. The loop's first pass therefore expects the web
        // address, then registers the market uri, so its second pass expects the store app.
        handles(Uri.parse("https://play.google.com/store/apps/details?id=com.lanvovan.india.videos"))
        for (store in listOf("https://play.google.com/store/apps/details", "market://details")) {
            dashboard.findViewById<View>(R.id.llRateApp).performClick()
            assertEquals(Uri.parse("$store?id=com.lanvovan.india.videos"), shadowOf(dashboard).nextStartedActivity.data)
            handles(Uri.parse("market://details?id=com.lanvovan.india.videos"))
        }
        // Turned off again so that later intents start whether or not an activity resolves them.
        shadowOf(dashboard.application).checkActivities(false)

        // Back first closes an open share panel, then asks for a second tap within 2.5 s.
        list.findViewById<RecyclerView>(R.id.recyclerMediaList).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgShare).performClick()
        // With the share panel open, back only hides the viewDisable overlay; it neither shows the
        // hint nor exits.
        dashboard.onBackPressed()
        assertEquals(View.GONE, list.findViewById<View>(R.id.viewDisable).visibility)
        dashboard.onBackPressed()
        idleUntil("the exit hint") { "Tap again to exit" in shownTexts(dashboard.window.decorView) }
        // 2600 ms is past the 2.5 s window, so the next press counts as a first tap again and the
        // activity stays.
        advance(2600)
        dashboard.onBackPressed()
        assertFalse(dashboard.isFinishing)
        // This press is within the window of the one before, so the activity finishes.
        dashboard.onBackPressed()
        assertTrue(dashboard.isFinishing)
    }
}
