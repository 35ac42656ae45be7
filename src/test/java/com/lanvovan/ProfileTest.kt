/*
 * Covers the profile screen in three tests: one's own profile against another user's, deleting
 * one's own pending posts, and editing name, bio and picture. Helpers reach each tab's page
 * through the tag FragmentPagerAdapter gives its pages. They force a layout so rows are bound, and
 * they read the expected titles straight from the server's media under its lock. The Accounts
 * helpers create server users and read the stored user.
 */
package com.lanvovan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.Accounts.newServerUser
import com.lanvovan.Accounts.pngBytes
import com.lanvovan.Accounts.storedUser
import com.lanvovan.utils.Const
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {
    private val c = Const.instance

    private fun text(a: UserProfileActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The page of the profile's tab at [position], and its list. */
    private fun page(a: UserProfileActivity, position: Int) =
        a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewUserMediaList}:$position")!!.requireView()
    private fun tab(a: UserProfileActivity, position: Int): RecyclerView = page(a, position).findViewById(R.id.recyclerMediaList)

    private fun titles(list: RecyclerView) = list.items.map { it.title }

    /**
     * Measures and lays the list out at 480 by 4000 px so that rows are bound without a draw, then
     * takes the holder at that position.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Titles of the server's posts of [userId] with one of [statuses]. */
    private fun postsOf(userId: Int, vararg statuses: Int): Set<String> = synchronized(server) {
        val media = server.state().getJSONArray("media")
        (0 until media.length()).map { media.getJSONObject(it) }
            .filter { it.getInt("user_id") == userId && it.getInt("status") in statuses }.map { it.getString("title") }.toSet()
    }

    @Test fun ownProfileHasLikedPostsSavedAndAnothersOnlyPosts() {
        // The storage permissions let the saved tab read files from external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        signIn(1)
        // A liked post of Ravi's, stored as the app stores a like, and a saved file.
        val liked = media(2)
        DatabaseHandler(app).insertMedia(liked, c.likedType)
        // One saved file, which makes the saved count 1.
        File(Environment.getExternalStorageDirectory(), "Lanvovan").apply { mkdirs() }.resolve("2__2&_&food1.png").writeBytes(pngBytes(Color.RED))

        val dash = launch(DashboardActivity::class.java)
        dash.findViewById<View>(R.id.clHeader).performClick()
        val own = follow(dash, UserProfileActivity::class.java)
        assertEquals(stateItem("users", 1)!!.getString("name"), text(own, R.id.txtUserName))
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.txtEdit).visibility)
        // Own posts span statuses 1 to 3, so pending ones are counted and listed too.
        val mine = postsOf(1, 1, 2, 3)
        idleUntil("counts") {
            text(own, R.id.txtLikeCount) == "1" && text(own, R.id.txtPostCount) == "${mine.size}" && text(own, R.id.txtSavedCount) == "1"
        }
        assertEquals(listOf(liked.title), titles(tab(own, 0)))
        assertEquals(mine, titles(tab(own, 1)).toSet())
        // Makes sure a status 2 post exists, so the equality above really covers unpublished
        // posts.
        assertTrue(postsOf(1, 2).isNotEmpty())
        // Delete shows on one's own posts and saved files, not on a liked post of another.
        assertEquals(View.GONE, row(tab(own, 0), 0).findViewById<View>(R.id.imgDelete).visibility)
        assertEquals(View.VISIBLE, row(tab(own, 1), 0).findViewById<View>(R.id.imgDelete).visibility)
        assertEquals(View.VISIBLE, row(tab(own, 2), 0).findViewById<View>(R.id.imgDelete).visibility)
        // Tapping the saved count moves the pager to the saved page.
        own.findViewById<View>(R.id.clSaved).performClick()
        assertEquals(2, own.findViewById<ViewPager>(R.id.viewUserMediaList).currentItem)

        // Another user's profile, as a row's owner picture opens it: published posts only, no tabs.
        val other = launch(UserProfileActivity::class.java, Intent().putExtra(c.extraUserInfo, liked.owner))
        assertEquals(stateItem("users", 2)!!.getString("name"), text(other, R.id.txtUserName))
        assertEquals(View.GONE, other.findViewById<View>(R.id.clTabs).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.txtEdit).visibility)
        // Another user's profile has a single page, their posts.
        assertEquals(1, other.findViewById<ViewPager>(R.id.viewUserMediaList).adapter!!.count)
        val published = postsOf(2, 1)
        // Only that user's status 1 posts are counted and listed.
        idleUntil("Ravi's count") { text(other, R.id.txtPostCount) == "${published.size}" }
        assertEquals(published, titles(tab(other, 0)).toSet())
        assertEquals(View.GONE, row(tab(other, 0), 0).findViewById<View>(R.id.imgDelete).visibility)
        // A refresh of the signed-in user's data leaves another's profile as it is.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(c.refreshUserDataAction))
        // Gives the broadcast's receivers time to run before the name is checked again.
        advance(100)
        assertEquals(stateItem("users", 2)!!.getString("name"), text(other, R.id.txtUserName))
    }

    @Test fun deletesOwnPostFromThePostsTab() {
        // A new server user owns only the two posts added below, so the counts start at exactly 2.
        val userId = newServerUser("Tess Kaur").getInt("id")
        synchronized(server) {
            val media = server.state().getJSONArray("media")
            // New ids follow the highest existing id, so they cannot clash with seeded items.
            val id = (0 until media.length()).maxOf { media.getJSONObject(it).getInt("id") } + 1
            for ((i, title) in listOf("Blurry shot", "Dark shot").withIndex())
                // Status 2 posts, which are listed only because their owner is the one signed in.
                media.put(JSONObject().put("id", id + i).put("title", title).put("type", "Image").put("user_id", userId)
                    .put("categories", JSONArray().put(1)).put("status", 2).put("files", JSONArray().put(JSONObject().put("name", "b.png"))))
        }
        signIn(userId)
        val own = launch(UserProfileActivity::class.java, Intent().putExtra(c.extraUserInfo, storedUser()))
        val posts = tab(own, 1)
        idleUntil("posts") { titles(posts).size == 2 && text(own, R.id.txtPostCount) == "2" }
        // The second post is deleted while the first one's answer is on its way (main looper messages run one by
        // one until the server has taken the first): that answer shifts the list, so the second is found anew.
        val looper = shadowOf(Looper.getMainLooper())
        row(posts, 0).findViewById<View>(R.id.imgDelete).performClick()
        confirmDialog()
        // Up to 2000 rounds: while the server still has both posts, run one main-looper task, or
        // sleep 5 ms when the looper is idle. Once the first delete reaches the server, the rounds
        // do nothing, so its answer stays unhandled.
        repeat(2000) { if (postsOf(userId, 1, 2, 3).size == 2) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        // Position 1 still holds the second post, since the list has not yet removed the first.
        row(posts, 1).findViewById<View>(R.id.imgDelete).performClick()
        confirmDialog()
        idleUntil("delete") { postsOf(userId, 1, 2, 3).isEmpty() && titles(posts).isEmpty() }
        assertEquals("0", text(own, R.id.txtPostCount))
        // An emptied posts tab shows its No Post text.
        assertEquals("No Post", page(own, 1).findViewById<TextView>(R.id.txtError).text.toString())
    }

    /**
     * The pixel at the bitmap's centre, or null when the image holds no bitmap drawable.
     */
    private fun centre(image: ImageView) = (image.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test fun editsNameBioAndPictureThenTheProfileRefreshes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val u = newServerUser("Nila Das")
        signIn(u.getInt("id"))
        val profile = launch(UserProfileActivity::class.java, Intent().putExtra(c.extraUserInfo, storedUser()))
        // Each call opens a new edit screen from the profile's edit text.
        fun edit(): EditProfileActivity {
            profile.findViewById<View>(R.id.txtEdit).performClick()
            return follow(profile, EditProfileActivity::class.java)
        }

        // Name, bio and a new picture from the gallery go out in one multipart request.
        val first = edit()
        assertEquals("Nila Das", first.findViewById<EditText>(R.id.edtName).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.txtRemove).visibility)
        // The padded name is saved trimmed, as the server value checked after saving shows.
        first.findViewById<EditText>(R.id.edtName).setText(" Nila D ")
        first.findViewById<EditText>(R.id.edtBio).setText("Paints walls")
        first.findViewById<View>(R.id.txtChange).performClick()
        // The change text starts a gallery pick for a result.
        val pick = shadowOf(first).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.parse("content://media/external/images/media/42")
        // Registers red PNG bytes behind the content uri so the edit screen can read the chosen
        // picture.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(pngBytes(Color.RED)))
        shadowOf(first).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Remove appears once a picture has been chosen.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.txtRemove).visibility)
        first.findViewById<View>(R.id.cardSave).performClick()
        // Saving finishes the edit screen once the request has succeeded.
        idleUntil("save") { first.isFinishing }
        // The server-side record u now has the new name and bio, and the stored user keeps the
        // server's avatar name.
        assertEquals("Nila D", u.getString("name"))
        assertEquals("Paints walls", u.getString("bio"))
        assertEquals(u.getString("avatar"), storedUser().avatarName)
        assertEquals("Nila D", text(profile, R.id.txtUserName))
        assertEquals("Paints walls", text(profile, R.id.txtBio))
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast())
        // The profile reloads its picture; the test waits until the centre pixel is the red that
        // was sent.
        idleUntil("the new picture") { centre(profile.findViewById(R.id.imgUserPic)) == Color.RED }

        // Removing the picture is a form request.
        val second = edit()
        assertEquals("Nila D", second.findViewById<EditText>(R.id.edtName).text.toString())
        second.findViewById<View>(R.id.txtRemove).performClick()
        assertEquals(View.GONE, second.findViewById<View>(R.id.txtRemove).visibility)
        second.findViewById<View>(R.id.cardSave).performClick()
        idleUntil("save") { second.isFinishing }
        // After removal the server record has no avatar key, and the stored user's avatar name is
        // the empty string.
        assertFalse(u.has("avatar"))
        assertEquals("", storedUser().avatarName)
        assertEquals("Nila D", u.getString("name"))
    }
}
