/*
 * Shared account helpers plus two Robolectric tests of signing in and out. Accounts adds a user to
 * the test server's state under its lock, reads back the user the app stored as signed in, and
 * builds a one-colour PNG for the picture tests. The sign-in test walks one login dialog through
 * three Facebook attempts in order: no account, a session that ends before the profile answers,
 * and one that succeeds. Each attempt relies on the state the one before it left. The sign-out
 * test signs in twice, leaving once through Settings and once through the drawer, and each time
 * checks both the app's stored user and the Facebook token.
 */
package com.lanvovan

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.lanvovan.Accounts.storedUser
import com.lanvovan.utils.Const
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Users and pictures the sign-in, profile and upload tests share. */
object Accounts {
    /** A user of the test's own on the server, so that changing it touches no seed data. */
    fun newServerUser(name: String): JSONObject = synchronized(TestServer.server) {
        // The lock on TestServer.server covers both reading the users and appending the new one,
        // so two callers that both take it cannot compute the same id.
        val users = TestServer.server.state().getJSONArray("users")
        // The new id is one more than the largest present, not the count: with ids 1, 2 and 5 it
        // is 6. The users array must not be empty, since maxOf on an empty range throws
        // NoSuchElementException.
        val id = (0 until users.length()).maxOf { users.getJSONObject(it).getInt("id") } + 1
        // social_id is built from the id, giving t6 for id 6, so it never clashes with another
        // user made here; the token is a fresh random UUID. The object is appended to the server's
        // users and also returned.
        JSONObject().put("id", id).put("name", name).put("social_id", "t$id").put("bio", "").put("email", "")
            .put("token", UUID.randomUUID().toString()).also { users.put(it) }
    }

    /**
     * Reads the app's database row for the signed-in user type; when nobody is signed in, the
     * tests expect its userId to equal Const.instance.noUserId.
     */
    fun storedUser() = DatabaseHandler(RuntimeEnvironment.getApplication()).getUserByFromType(Const.instance.signedInUserType)

    /** An 8x8 PNG of one [color], as a picked picture. */
    fun pngBytes(color: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        // PNG is lossless, so the quality of 100 passed to compress has no effect on the bytes.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}

class SignInTest : AppTest() {
    private val noUser = Const.instance.noUserId

    /**
     * Clears the test account and ends any Facebook session, so a login or token from one test
     * cannot sign the app in during the next.
     */
    @After fun signOutFacebook() {
        LoginManager.setTestAccount(null, null, null, null)
        LoginManager.getInstance().logOut()
    }

    @Test fun signsInThroughFacebookAndTheServer() {
        // Seed user 3 is the user that the successful sign-in below ends up storing, so its token
        // and name are what the stored user must carry.
        val meera = stateItem("users", 3)!!
        val dash = launch(DashboardActivity::class.java)
        val header = dash.findViewById<TextView>(R.id.txtLogin)
        assertEquals("Login", header.text.toString())
        // Tapping the header while signed out opens the login dialog, which follow returns.
        dash.findViewById<View>(R.id.clHeader).performClick()
        val login = follow(dash, LoginDialogActivity::class.java)

        // The two links open the pages they name.
        val policy = login.findViewById<TextView>(R.id.txtPolicy)
        val text = policy.text as Spanned
        // Each clickable span is clicked in turn and must start exactly one PrivacyPolicyActivity,
        // taken at once with nextStartedActivity. The span's trimmed text becomes the key and the
        // page extra the value, so a click on Terms gives Terms mapped to terms-of-use.
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).associate {
            it.onClick(policy)
            text.substring(text.getSpanStart(it), text.getSpanEnd(it)).trim() to
                shadowOf(login).nextStartedActivity.also { i -> assertEquals(PrivacyPolicyActivity::class.java.name, i.component!!.className) }
                    .getStringExtra(Const.instance.extraPageValue)
        }
        // Comparing whole maps also fails if a link is missing or added, or if two spans have the
        // same text.
        assertEquals(mapOf("Terms" to "terms-of-use", "Privacy Policy" to "privacy-policy"), pages)

        // Without an account the login is cancelled: nothing stored, the dialog stays.
        login.findViewById<View>(R.id.clFacebook).performClick()
        // No test account has been set in this test yet, so the click cannot log in.
        advance(100)
        assertEquals(noUser, storedUser().userId)
        assertFalse(login.isFinishing)

        LoginManager.setTestAccount("1003", "meera@example.com", "Meera", "Iyer")
        // A profile request that fails (the session ended before it answered) has no JSON: an error, the dialog stays.
        login.findViewById<View>(R.id.clFacebook).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()  // the login answers; the profile request goes out
        LoginManager.getInstance().logOut()
        // After the logout, the profile answer comes back without JSON and the app shows its retry
        // message instead of storing anyone.
        advance(100)
        assertEquals(Const.instance.errorRetryMessage, ShadowToast.getTextOfLatestToast())
        assertEquals(noUser, storedUser().userId)
        assertFalse(login.isFinishing)

        // With no logout in between this time, the profile request answers and the dialog closes.
        login.findViewById<View>(R.id.clFacebook).performClick()
        idleUntil("login") { login.isFinishing }
        assertEquals("Login successfully", ShadowToast.getTextOfLatestToast())
        val user = storedUser()
        assertEquals(3, user.userId)
        assertEquals(meera.getString("token"), user.token)
        assertEquals(meera.getString("name"), user.name)
        // The header is polled, since it may change only after the dialog has closed.
        idleUntil("header") { header.text.toString() == user.name }
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.llLogout).visibility)
    }

    @Test fun signsOutFromSettingsAndFromTheDrawer() {
        // Starts a Facebook session and asserts that logIn reported success, so the later
        // null-token checks show that sign-out ended a real session.
        fun facebookSession() = LoginManager.setTestAccount("1002", "ravi@example.com", "Ravi", "Kumar").also {
            assertTrue(LoginManager.getInstance().logIn(listOf("email")))
        }
        facebookSession()
        // signIn(2) stores seed user 2 as signed in before the dashboard starts, so the header
        // shows that user's name at launch.
        val ravi = signIn(2).name
        val dash = launch(DashboardActivity::class.java)
        val header = dash.findViewById<TextView>(R.id.txtLogin)
        assertEquals(ravi, header.text.toString())

        dash.findViewById<View>(R.id.llSettings).performClick()
        val settings = follow(dash, SettingActivity::class.java)
        val logOut = settings.findViewById<View>(R.id.clLogOut)
        assertEquals(View.VISIBLE, logOut.visibility)
        logOut.performClick()
        // Logging out asks for confirmation; nothing changes until confirmDialog accepts it.
        confirmDialog()
        advance(100)
        assertEquals(noUser, storedUser().userId)
        assertNull(AccessToken.getCurrentAccessToken())
        // The Settings screen reacts in place: its logout row hides, and the dashboard header
        // behind it returns to Login without a relaunch.
        assertEquals(View.GONE, logOut.visibility)
        assertEquals("Logout successfully", ShadowToast.getTextOfLatestToast())
        assertEquals("Login", header.text.toString())

        // The first sign-out ended the Facebook session, so a new one is started before the second
        // sign-in.
        facebookSession()
        signIn(2)
        val again = launch(DashboardActivity::class.java)
        assertEquals(ravi, again.findViewById<TextView>(R.id.txtLogin).text.toString())
        again.findViewById<View>(R.id.llLogout).performClick()
        confirmDialog()
        advance(100)
        assertEquals(noUser, storedUser().userId)
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals("Login", again.findViewById<TextView>(R.id.txtLogin).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.llLogout).visibility)
    }
}
