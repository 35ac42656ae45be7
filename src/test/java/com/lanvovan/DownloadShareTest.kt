/*
 * Tests downloading and sharing. The first test uses the share panel of the Home list. Signed out,
 * the panel asks for sign-in. Signed in, it downloads the first row's file once and refuses
 * another row's share while that download runs. It then shares the saved file to each target and
 * from the detail screen without fetching again. The second test calls DownloadHelper directly
 * with Recorder delegates that log every callback. It checks the one-download-at-a-time lock, the
 * saved file names, failure handling, and the newest-first listing built from saved names and
 * files.
 */
package com.lanvovan

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.DownloadHelper
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 12 (download and share from the list and the detail screen) and DownloadHelper's rules. */
class DownloadShareTest : AppTest() {
    private val c = Const.instance
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder under external storage named by dir_name, where downloads are saved and from
     * which they are listed.
     */
    private val dir get() = File(Environment.getExternalStorageDirectory(), app.getString(R.string.dir_name))

    /**
     * The server's download count for media id, which a completed download raises by one.
     */
    private fun downloads(id: Int) = serverList("media").first { it.getInt("id") == id }.getInt("downloads")

    /**
     * The shared file is rebuilt from the stream Uri's path so that it can be compared with File
     * objects.
     */
    private fun sharedFile(intent: Intent) = File(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)

    @Test
    fun sharePanelDownloadsOnceThenSharesToEachApp() {
        grantStorage()
        val (dashboard, list) = dashboardHome()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerMediaList)
        val model = (recycler.adapter as LanvovanMediaListAdapter).mediaList[0]
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView

        // Signed out, the panel sends the user to sign in.
        row.findViewById<View>(R.id.imgShare).performClick()
        list.findViewById<View>(R.id.imgWaShare).performClick()
        assertEquals(LoginDialogActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)

        // A user row with signedInUserType is all the panel needs to count as signed in.
        DatabaseHandler(dashboard).insertUser(UserModel().apply { userId = 1; name = "Asha Rao" }, c.signedInUserType)
        val before = downloads(model.id)
        list.findViewById<View>(R.id.imgWaShare).performClick()
        // Once it has started (main looper messages run one by one), another row's share is refused.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs main looper tasks one at a time until DownloadHelper marks this media as current,
        // sleeping when the looper is empty so network threads can post. Stopping there lets the
        // second share be tried while the first download is still running. The loop is bounded at
        // 2000 rounds.
        repeat(2000) { if (DownloadHelper.instance!!.currentMediaId != model.id) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgShare).performClick()
        list.findViewById<View>(R.id.imgWaShare).performClick()
        idleUntil("the WhatsApp share") { shadowOf(dashboard).peekNextStartedActivity() != null }
        // The refusal shows up as a visible text in the dashboard's window.
        assertTrue("Please wait until another download" in shownTexts(dashboard.window.decorView))
        assertFalse(model.isDownloading)  // the downloaded row gets its share icon back
        assertEquals(0f, (recycler.adapter as LanvovanMediaListAdapter).mediaList[1].downloadProgress, 0f)  // its progress went to it, not to row 1
        val wa = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, wa.action)
        assertEquals("com.whatsapp", wa.`package`)
        // The saved name is the id, two underscores, the media type, "&_&" and the file name. For
        // media 5 of type 2 named lake.png, that gives 5__2&_&lake.png, as in the second test.
        val saved = File(dir, "${model.id}__${model.mediaTypes[0]}&_&${model.fileNames[0]}")
        assertEquals(saved, sharedFile(wa))
        assertTrue(saved.length() > 0)
        // Only one file is in the folder, so the refused share wrote nothing.
        assertEquals(listOf(saved.name), dir.listFiles()!!.filter { it.isFile }.map { it.name })
        idleUntil("the download count") { downloads(model.id) == before + 1 }

        // The saved file is shared at once (no fetch could finish without the looper running).
        row.findViewById<View>(R.id.imgShare).performClick()
        // imgAllShare sends a chooser that wraps the share intent, so for it the inner intent is
        // checked and must name no package.
        for ((button, target) in listOf(R.id.imgFbShare to "com.facebook.katana", R.id.imgInstaShare to "com.instagram.android", R.id.imgAllShare to null)) {
            list.findViewById<View>(button).performClick()
            val sent = shadowOf(dashboard).nextStartedActivity
            val share = if (target == null) sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_CHOOSER, sent.action) } else sent
            assertEquals(target, share.`package`)
            assertEquals(saved, sharedFile(share))
        }

        // The detail screen's panel shares the same saved file.
        row.performClick()
        val detail = follow(dashboard, DetailMediaActivity::class.java)
        detail.findViewById<View>(R.id.imgWaShare).performClick()
        assertEquals(saved, sharedFile(shadowOf(detail).nextStartedActivity))
        // The count is still before + 1, so sharing an already saved file does not count as a
        // download.
        assertEquals(before + 1, downloads(model.id))
    }

    /**
     * Logs each callback as a string. The two hooks let a test act on the first progress report
     * and on completion.
     */
    private class Recorder : ModelDelegate.DownloadDelegate {
        val events = ArrayList<String>()
        var file: File? = null
        var onFirstProgress: (() -> Unit)? = null
        var onDone: (() -> Unit)? = null
        override fun onProgress(progress: Float, lanvovanMediaModel: LanvovanMediaModel) {
            // onFirstProgress runs only while no progress entry has been logged yet.
            if (events.none { it.startsWith("progress") }) onFirstProgress?.invoke()
            events += "progress ${progress.toInt()}"
        }
        override fun onDownloadStatus(status: Boolean, lanvovanMediaModel: LanvovanMediaModel) { events += "status $status" }
        override fun onDownloadComplete(status: Boolean, videoFilePath: File?, lanvovanMediaModel: LanvovanMediaModel) {
            events += "complete $status"; file = videoFilePath; onDone?.invoke()
        }
    }

    /**
     * One file per name, all in this media's folder on the test server and all of the same type.
     */
    private fun media(id: Int, type: Int, vararg names: String) = LanvovanMediaModel(c.playableStatus).apply {
        this.id = id
        names.forEach { folderPaths += server.baseUrl() + "files/media/$id/"; fileNames += it; mediaTypes += type }
    }

    @Test
    fun downloadsRunOneAtATimeUnderTheSavedNameAndAreListedNewestFirst() {
        val helper = DownloadHelper.instance!!
        val lake = media(5, c.imageMediaType, "lake.png")
        val food = media(2, c.imageMediaType, "food1.png", "food2.png")
        val first = Recorder()
        val busy = Recorder()
        val next = Recorder()
        // While lake is downloading, food is refused as busy, and asking again for lake with the
        // same delegate is ignored.
        first.onFirstProgress = {
            helper.download(app, food, c.singleDownloadType, 1, busy)  // another item: busy
            helper.download(app, lake, c.singleDownloadType, 0, first) // the running item: ignored
        }
        // Started from completion, after the lock is freed. Index 1 picks food2.png of food's two
        // files.
        first.onDone = { helper.download(app, food, c.singleDownloadType, 1, next) } // the lock is free again
        helper.download(app, lake, c.singleDownloadType, 0, first)
        idleUntil("both downloads") { next.file != null }

        // A refused request gets only onDownloadStatus(true): no progress and no completion.
        assertEquals(listOf("status true"), busy.events)
        val progress = first.events.filter { it.startsWith("progress") }.map { it.substringAfter(' ').toInt() }
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        // A download that fetches ends with complete false and never reports a status. A failed
        // fetch reports status false, and an already saved file reports complete true.
        assertEquals("complete false", first.events.last())
        assertTrue(first.events.none { it.startsWith("status") })
        assertEquals(File(dir, "5__2&_&lake.png"), first.file)
        assertEquals(File(dir, "2__2&_&food2.png"), next.file)

        // A failed fetch reports false and frees the lock; a saved item completes at once with true.
        val missing = Recorder()
        helper.download(app, media(5, c.imageMediaType, "missing.png"), c.singleDownloadType, 0, missing)
        idleUntil("the failure") { missing.events.isNotEmpty() }
        assertEquals(listOf("status false"), missing.events)
        assertFalse(File(dir, "5__2&_&missing.png").exists())
        // -1 in currentMediaId means no download holds the lock.
        assertEquals(-1, helper.currentMediaId)
        val again = Recorder()
        helper.download(app, lake, c.singleDownloadType, 0, again)
        assertEquals(listOf("complete true"), again.events)

        // Listing: newest first, id, type and size read back from the name and the file.
        first.file!!.setLastModified(next.file!!.lastModified() - 60_000)
        var listed: ArrayList<LanvovanMediaModel>? = null
        var error: String? = null
        val lister = object : ModelDelegate.ApiDelegate<LanvovanMediaModel> {
            override fun onSuccess(arrData: ArrayList<LanvovanMediaModel>, total: Int) { listed = arrData }
            override fun onError(ErrorMessage: String) { error = ErrorMessage }
        }
        helper.getDownloadedMediaFiles(app, lister)
        idleUntil("the saved list") { listed != null }
        assertEquals(listOf(2, 5), listed!!.map { it.id })
        assertEquals(listOf(listOf(2), listOf(2)), listed!!.map { it.mediaTypes })
        assertEquals(listOf(next.file, first.file), listed!!.map { File(it.folderPaths[0] + it.fileNames[0]) })
        // Width and height come from the files themselves: 480 × 640 for food2 and 640 × 427 for
        // lake.
        assertEquals(listOf(480 to 640, 640 to 427), listed!!.map { it.width to it.height })

        // Empties the folder, subfolders included.
        dir.listFiles()!!.forEach { it.deleteRecursively() }
        // A file the app did not save (no "__" in its name) is listed too, and ends nothing.
        val other = File(dir, "notes.txt").apply { writeText("mine") }
        listed = null
        helper.getDownloadedMediaFiles(app, lister)
        idleUntil("the list with another file") { listed != null }
        // The file is listed under its own name, even though the name has no "__" to read an id or
        // type from.
        assertEquals(listOf(other.name), listed!!.map { it.fileNames[0] })
        other.delete()
        helper.getDownloadedMediaFiles(app, lister)
        // With the folder empty, listing calls onError rather than succeeding with an empty list.
        idleUntil("the empty list") { error != null }
    }
}
