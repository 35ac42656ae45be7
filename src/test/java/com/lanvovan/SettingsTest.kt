/*
 * Checks the settings screen, the policy and terms pages, and the feedback form. The settings test
 * starts from the dashboard so the startup checks fill Const's social links. It then walks the
 * social rows, the autoplay choices, cache clearing, sharing and rating, and, after storing a
 * signed-in user, the edit-profile and update rows. The pages test compares each WebView's loaded
 * data with the server's page content. The feedback test checks the empty-message warning, picks
 * two screenshots through simulated results, and inspects the composed send intent.
 */
package com.lanvovan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.hashtag.utils.MyPrefrance
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.UserModel
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 17 (settings), 18 (privacy policy and terms pages) and 19 (feedback). */
class SettingsTest : AppTest() {
    private val c = Const.instance

    /**
     * The type parameter lets each caller choose the view type at the call site.
     */
    private fun <T : View> Activity.at(id: Int): T = findViewById(id)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Each call consumes the next started intent, so successive calls see later starts, and the
     * result is null when none is left.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /**
     * This opens the row's choice dialog and taps one option in the most recent dialog.
     */
    private fun autoplay(settings: SettingActivity, row: Int, choice: Int) {
        settings.click(row)
        ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
    }

    @Test
    fun settingsChangeAutoplayClearTheCacheShareRateAndFollowTheServersLinks() {
        // These are cleared so the wait below sees values set by this run's startup checks.
        c.instagramName = null
        c.facebookUrl = null
        val dashboard = launch(DashboardActivity::class.java)
        advance(3000)  // the startup checks read the social links from the server
        idleUntil("the social links") { c.facebookUrl != null }
        val social = synchronized(server) { server.state().getJSONObject("social") }
        // A 1536-byte file (1.5 KB) makes the cache size nonzero before it is cleared.
        File(dashboard.cacheDir, "old.bin").writeBytes(ByteArray(1536))
        dashboard.click(R.id.llSettings)
        val settings = follow(dashboard, SettingActivity::class.java)
        assertEquals(View.GONE, settings.at<View>(R.id.clEditProfile).visibility)  // signed out

        settings.click(R.id.clInstagram)
        // The account name from the server is appended to a fixed profile-link prefix.
        assertEquals("http://instagram.com/_u/" + social.getString("insta"), settings.started().dataString)
        settings.click(R.id.clFb)
        assertEquals(social.getString("facebook"), settings.started().dataString)

        val prefs = MyPrefrance.instance
        autoplay(settings, R.id.clAutoPlayVideo, R.id.txtNever)
        autoplay(settings, R.id.clAutoGIF, R.id.txtWifi)
        assertEquals(listOf("Never", "Wi-Fi only"), listOf(settings.at<TextView>(R.id.txtVideoValue).text, settings.at<TextView>(R.id.txtGIFValue).text))
        // The labels and the stored autoplay constants must agree for both rows.
        assertEquals(listOf(c.autoPlayNever, c.autoPlayWifiOnly), listOf(prefs.getInt(prefs.autoPlayVideo), prefs.getInt(prefs.autoPlayGif)))
        autoplay(settings, R.id.clAutoPlayVideo, R.id.txtAlways)
        assertEquals("Always", settings.at<TextView>(R.id.txtVideoValue).text)

        // The size is a number with optional separators followed by a KB or MB unit.
        assertTrue(settings.at<TextView>(R.id.txtCacheSize).text.matches(Regex("[\\d,.]+ (KB|MB)")))
        settings.click(R.id.clClearCache)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing finishes asynchronously. The label ends at 0 KB and the seeded file is gone.
        idleUntil("the cleared cache") { settings.at<TextView>(R.id.txtCacheSize).text == "0 KB" }
        assertFalse(File(settings.cacheDir, "old.bin").exists())

        settings.click(R.id.clShareApp)
        // Sharing starts a chooser, so the actual share intent is read from its EXTRA_INTENT.
        val share = settings.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(c.appReviewText + "\n" + c.helpUrl, share.getStringExtra(Intent.EXTRA_TEXT))
        settings.click(R.id.clRateApp)
        assertEquals("market://details?id=com.lanvovan.india.videos", settings.started().dataString)
        // After sharing and rating from settings, both never-ask flags are set.
        assertTrue(prefs.getBoolean(prefs.shareIsNaverAsk) && prefs.getBoolean(prefs.rateIsNaverAsk))

        // Signed in: edit profile. The update row opens the store only while Const.updateAvailable is set,
        // which no code of the app sets (see the report).
        DatabaseHandler(settings).insertUser(UserModel().apply { userId = 2; name = "Ravi Kumar" }, c.signedInUserType)
        c.updateAvailable = true
        // The flag is set only for this launch and reset in finally so later tests keep the
        // default. The row keeps its launch-time behaviour after the reset.
        val signedIn = try { launch(SettingActivity::class.java) } finally { c.updateAvailable = false }
        signedIn.click(R.id.clEditProfile)
        assertEquals(EditProfileActivity::class.java.name, signedIn.started().component!!.className)
        signedIn.click(R.id.clUpdate)
        assertEquals("market://details?id=com.lanvovan.india.videos", signedIn.started().dataString)
    }

    @Test
    fun privacyPolicyAndTermsShowTheServersPages() {
        val settings = launch(SettingActivity::class.java)
        for ((row, page) in listOf(R.id.clPolicy to "privacy-policy", R.id.clTermsOfService to "terms-of-use")) {
            val content = synchronized(server) { server.state().getJSONObject("pages").getJSONObject(page) }
            settings.click(row)
            val screen = follow(settings, PrivacyPolicyActivity::class.java)
            assertEquals(content.getString("title"), screen.at<TextView>(R.id.txtTitle).text)
            // lastLoadData stays null until the page content arrives and is loaded.
            idleUntil("the $page page") { shadowOf(screen.at<WebView>(R.id.webview)).lastLoadData != null }
            assertEquals(content.getString("content"), shadowOf(screen.at<WebView>(R.id.webview)).lastLoadData.data)
        }
    }

    @Test
    fun feedbackSendsAnEmailWithTheMessageScreenshotsAndSupportDetails() {
        grantStorage()
        val feedback = launch(FeedbackActivity::class.java)
        feedback.click(R.id.cardSubmit)
        idleUntil("the empty message warning") { "Please add message" in shownTexts(feedback.window.decorView) }
        // An empty message starts no activity.
        assertNull(feedback.started())

        feedback.at<EditText>(R.id.edtMessage).setText("  Videos stop after a minute ")
        feedback.click(R.id.rbSuggestion)
        val shots = listOf(R.id.cardImg3, R.id.cardImg1).map { card ->
            val shot = Uri.fromFile(File(feedback.cacheDir, "shot$card.png").apply {
                outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            })
            feedback.click(card)
            val pick = shadowOf(feedback).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            // The pick result is delivered straight back to the activity, as if the picker had
            // returned this file.
            shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(shot))
            shot
        }
        // A picked slot shows the picture itself.
        fun center(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(v.width / 2, v.height / 2)
        idleUntil("the pictures") { listOf(R.id.imgSS3, R.id.imgSS1).all { center(feedback.at(it)) == Color.RED } }
        feedback.click(R.id.cardSubmit)
        val mail = feedback.started()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals(listOf("support@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Lanvovan (Issue)", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message is trimmed and followed by a newline, and the version and package details
        // come after it.
        assertTrue(text, text.startsWith("Videos stop after a minute\n") && "App Version : 1.0.4" in text && "Package ID: com.lanvovan.india.videos" in text)
        // The attachments arrive as slot 1's then slot 3's, the reverse of the order they were
        // picked.
        assertEquals(shots.reversed(), mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
