/*
 * Drives the startup prompts that commanDialogs shows, using the test server's state and
 * Robolectric's dialog shadows. Each test seeds preference counters or the server's update entry
 * and runs the checks. It then counts the dialogs shown, reads their message and button labels,
 * and taps buttons to follow the state that results. The update entry is shared with other tests,
 * so it is snapshotted when the instance is built and put back after each test. Every read or
 * write of the server state happens under the server's lock.
 */
package com.lanvovan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.hashtag.utils.MyPrefrance
import com.lanvovan.utils.Const
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 20 (the dashboard's startup prompts) and commanDialogs' rate, share and update rules. */
class PromptsTest : AppTest() {
    private val prefs get() = MyPrefrance.instance
    /**
     * This is captured before any test changes it and kept as a string, so the restore parses a
     * fresh object rather than reusing the one tests modify.
     */
    private val seedUpdate = synchronized(server) { server.state().getJSONObject("update").toString() }

    /**
     * This puts the seed back so a later test's checks see the app's own version again. The
     * trailing Unit makes the function return void, which JUnit requires, instead of the
     * JSONObject that put returns.
     */
    @After fun restoreUpdate() = synchronized(server) { server.state().put("update", JSONObject(seedUpdate)); Unit }

    private fun serverUpdate(version: Int, type: String, url: String?) = synchronized(server) {
        // A null url is stored as JSONObject.NULL so the key stays present with a JSON null;
        // putting a plain null would remove the key.
        server.state().put("update", JSONObject().put("app_ver", version).put("type", type).put("url", url ?: JSONObject.NULL)); Unit
    }

    /**
     * This counts every dialog shown so far, not only the open ones, so tests compare the count
     * before and after a step.
     */
    private fun shown() = ShadowDialog.getShownDialogs().size

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * A hidden button yields null, so tests can assert that a button such as Feedback is absent.
     */
    private fun button(dialog: AlertDialog, which: Int) = dialog.getButton(which).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun tap(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Idling the main looper lets work posted by the click run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the startup checks on [host] and waits for the server's update reply (which sets the social links). */
    private fun startupChecks(host: Activity) {
        // This is cleared first so the wait below proves that this run's update reply arrived, not
        // an earlier one.
        Const.instance.facebookUrl = null
        commanDialogs(host).runStartupChecks()
        idleUntil("the update reply") { Const.instance.facebookUrl != null }
    }

    @Test
    fun dashboardAsksToRateOnTheFifthOpenAndOffersTheServersUpdate() {
        // Five opens is the first threshold for the rate prompt, as the open-count table in the
        // next test shows.
        prefs.putInt(prefs.rateAppOpenCount, 5)
        // Version 5 differs from the seed's version, so a normal update is offered.
        serverUpdate(5, "normal", null)
        val dashboard = launch(DashboardActivity::class.java)
        // Nothing shows at launch. The prompts appear only after the clock is advanced by 3000 ms.
        assertEquals(0, shown())
        advance(3000)
        idleUntil("two prompts") { shown() == 2 }
        // The rate dialog is shown before the update dialog, so the destructuring order matters.
        val (rate, update) = ShadowDialog.getShownDialogs().map { it as AlertDialog }
        assertEquals("Enjoy this app? would you like to rate us on play store?", message(rate))
        assertEquals("Update the app to get the latest features.", message(update))
        tap(update, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(update.isShowing)
        // Rating opens the store through an ACTION_VIEW market link for the app's package.
        tap(rate, DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.lanvovan.india.videos", store.dataString)
        // A second run adds no dialog. Showing the rate prompt reset the open count, and the
        // declined update is not offered again before its reminder time.
        startupChecks(dashboard)
        assertEquals(2, shown())
    }

    @Test
    fun rateIsAskedAfterFiveOpensThenEveryThreeUntilRefused() {
        val host = launch(SettingActivity::class.java)
        // Each pair is the open count set before a run and the expected negative label, where null
        // means no prompt. The first prompt needs 5 opens and later ones need 3. The third prompt
        // offers Never instead of Later.
        val expected = listOf(4 to null, 5 to "Later", 2 to null, 3 to "Later", 3 to "Never")
        for ((opens, negative) in expected) {
            // The count taken before the run shows a skipped prompt as an unchanged total.
            val before = shown()
            prefs.putInt(prefs.rateAppOpenCount, opens)
            startupChecks(host)
            if (negative == null) { assertEquals("$opens opens", before, shown()); continue }
            assertEquals("$opens opens", before + 1, shown())
            assertEquals(negative, button(latest(), DialogInterface.BUTTON_NEGATIVE))
            // Feedback is offered from the second time on.
            assertEquals(if (before == 0) null else "Feedback", button(latest(), DialogInterface.BUTTON_NEUTRAL))
            // Showing the prompt resets the open counter to 0, so counting restarts from the
            // prompt.
            assertEquals(0, prefs.getInt(prefs.rateAppOpenCount))
            // Tapping the negative button is what moves the sequence toward the Never prompt.
            tap(latest(), DialogInterface.BUTTON_NEGATIVE)
        }
        assertTrue(prefs.getBoolean(prefs.rateIsNaverAsk))
        // After Never, even 9 opens bring no fourth prompt, so the total stays at three.
        prefs.putInt(prefs.rateAppOpenCount, 9)
        startupChecks(host)
        assertEquals(3, shown())
    }

    @Test
    fun shareIsAskedAfterFiveThenTenThenFifteenDownloads() {
        val host = launch(SettingActivity::class.java)
        // The download thresholds are 5, then 10, then 15, and a count one below each shows
        // nothing. The third prompt's negative button reads Never.
        for ((downloads, negative) in listOf(4 to null, 5 to "Later", 9 to null, 10 to "Later", 14 to null, 15 to "Never")) {
            val before = shown()
            prefs.putInt(prefs.shareDownloadCount, downloads)
            commanDialogs(host).checkShareDialog()
            if (negative == null) { assertEquals("$downloads downloads", before, shown()); continue }
            assertEquals("$downloads downloads", before + 1, shown())
            assertEquals(negative, button(latest(), DialogInterface.BUTTON_NEGATIVE))
            // As with the rate prompt, showing the share prompt resets its counter to 0.
            assertEquals(0, prefs.getInt(prefs.shareDownloadCount))
            tap(latest(), DialogInterface.BUTTON_NEGATIVE)
        }
        // After Never, 15 downloads no longer prompt, so three dialogs remain.
        prefs.putInt(prefs.shareDownloadCount, 15)
        commanDialogs(host).checkShareDialog()
        assertEquals(3, shown())
    }

    @Test
    fun updateIsOfferedOncePerVersionWithOneReminderAfterTwoDaysAndEveryTimeWhenForced() {
        val host = launch(SettingActivity::class.java)
        startupChecks(host)  // the seed's version is the app's own
        assertEquals(0, shown())

        serverUpdate(5, "normal", null)
        startupChecks(host)
        assertEquals(1, shown())
        assertEquals("Later", button(latest(), DialogInterface.BUTTON_NEGATIVE))
        // Two days in milliseconds: 2 × 24 × 3600 × 1000 = 172,800,000.
        val twoDays = 2 * 24 * 3600 * 1000L
        // Showing the optional update stores a reminder time about two days ahead, checked here
        // within a one-minute tolerance.
        assertTrue(Math.abs(prefs.getLong(prefs.updateShowTime) - System.currentTimeMillis() - twoDays) < 60_000)
        tap(latest(), DialogInterface.BUTTON_NEGATIVE)
        // Before the reminder time, a new check stays silent.
        startupChecks(host)
        assertEquals(1, shown())
        prefs.putLong(prefs.updateShowTime, prefs.getLong(prefs.updateShowTime) - twoDays)  // two days later
        startupChecks(host)
        assertEquals(2, shown())
        // The reminder is the second and last offer for this version. Its negative button reads
        // Not now.
        assertEquals("Not now", button(latest(), DialogInterface.BUTTON_NEGATIVE))
        tap(latest(), DialogInterface.BUTTON_NEGATIVE)
        startupChecks(host)
        assertEquals(2, shown())

        // A forced update to version 6 is shown on every check, whatever the reminder time.
        serverUpdate(6, "force", "updates.example/app")
        for (time in 3..4) {
            startupChecks(host)
            assertEquals(time, shown())
        }
        assertEquals("Exit", button(latest(), DialogInterface.BUTTON_NEGATIVE))
        latest().onBackPressed()  // not cancelable
        assertTrue(latest().isShowing)
        tap(latest(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://updates.example/app", shadowOf(host).nextStartedActivity.dataString)
        tap(latest(), DialogInterface.BUTTON_NEGATIVE)
        // Exit on a forced update finishes the host activity.
        assertTrue(host.isFinishing)
    }
}
