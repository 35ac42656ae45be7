/*
 * Drives a full picture upload as a freshly created server user. After signing in, it checks the
 * category spinner and grants storage access on the first pick. It then fills the five picture
 * slots through the content picker with registered PNG streams and clears one. Next it shrinks the
 * list so its lower rows have no view holder and uploads. Finally it finds that user's single
 * media entry on the server and checks its title, status, type, files and category.
 */
package com.lanvovan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.lanvovan.Accounts.newServerUser
import com.lanvovan.Accounts.pngBytes
import com.lanvovan.model.CategoryModel
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

class UploadTest : AppTest() {
    @Test fun uploadsPickedPicturesAsAPendingPost() {
        // A user of its own means the media lookup at the end can only find this upload.
        val userId = newServerUser("Ira Sen").getInt("id")
        signIn(userId)
        val a = launch(UploadActivity::class.java)
        val spinner = a.findViewById<Spinner>(R.id.spinnerCategory)
        // The spinner fills only once categories load, so it is polled.
        idleUntil("categories") { spinner.adapter.count > 0 }
        val names = (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as CategoryModel).name }
        assertEquals(listOf("Funny", "Nature", "Music", "Sports"), names)

        val slots = a.findViewById<RecyclerView>(R.id.recyclerUploadMedia)
        fun slot(i: Int) = slots.findViewHolderForAdapterPosition(i)!!.itemView
        // The first pick asks for storage access; the gallery opens once it is granted.
        slot(0).findViewById<View>(R.id.txtSelectForUpload).performClick()
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        val ask = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in ask.requestedPermissions)
        // The grant is recorded in the shadow application and then delivered to the activity. The
        // zeroed IntArray reads as PERMISSION_GRANTED, which is 0, for every permission asked.
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        // Up to five files: each pick fills its slot and adds a free one until there are five.
        for (i in 0 until 5) {
            // Slot 0's picker is already open after the permission grant, so only the later slots
            // are clicked.
            if (i > 0) slot(i).findViewById<View>(R.id.txtSelectForUpload).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Each pick gets its own content URI, ending 70 to 74, so each has its own registered
            // stream.
            val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A${70 + i}")
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(pngBytes(Color.BLUE)))
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            advance(100)
            // Each filled slot adds an empty one until there are five: after pick 0 there are 2
            // slots, after pick 3 there are 5, and after pick 4 min(6, 5) keeps 5.
            assertEquals(minOf(i + 2, 5), slots.adapter!!.itemCount)
        }
        // Clearing a filled slot while all five are full keeps five slots and frees the last one,
        // leaving four pictures, the count the post's files must have.
        slot(1).findViewById<View>(R.id.imgClear).performClick()
        advance(100)
        assertEquals(5, slots.adapter!!.itemCount)
        assertEquals(View.VISIBLE, slot(4).findViewById<View>(R.id.txtSelectForUpload).visibility)

        // With room for one row only (as with the keyboard up), the rows below have no holder when the upload starts.
        slots.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100)
        advance(100)
        assertNull(slots.findViewHolderForAdapterPosition(4))
        // Index 1 is Nature in the list checked above, and the post must list it as category 2.
        spinner.setSelection(1)
        a.findViewById<EditText>(R.id.edtTitle).setText("My upload")
        a.findViewById<View>(R.id.cardUpload).performClick()
        // The progress appears at once, before the upload finishes.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressUpload).visibility)
        idleUntil("upload") { a.isFinishing }
        assertEquals("Uploaded successfully", ShadowToast.getTextOfLatestToast())
        // single throws unless exactly one media entry belongs to this user.
        val post = synchronized(server) {
            val media = server.state().getJSONArray("media")
            (0 until media.length()).map { media.getJSONObject(it) }.single { it.getInt("user_id") == userId }
        }
        assertEquals("My upload", post.getString("title"))
        // Status 2 differs from the 1 that StartTest's newestPublished requires, so this post is
        // not among the published feed items.
        assertEquals(2, post.getInt("status"))
        assertEquals("Image", post.getString("type"))
        assertEquals(4, post.getJSONArray("files").length())
        assertEquals(2, post.getJSONArray("categories").getInt(0))
    }
}
