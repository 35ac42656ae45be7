/*
 * Checks the History and Saved modes of SearchFilterActivity, selected by the type passed in the
 * extraFromIdentityer extra. History rows come from media stored in the local database under
 * historyType, and the toolbar's clear action removes them. Here the stored media are two items
 * loaded through GetMediaList. Saved rows come from files written by DownloadHelper, which the
 * screen shares and deletes without calling the server.
 */
package com.lanvovan

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.DownloadHelper
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 13: the History and Saved screens. */
class SavedHistoryTest : AppTest() {
    private val c = Const.instance

    /**
     * The same activity serves both screens, and the extra chooses which one it shows.
     */
    private fun screen(type: Int) = launch(SearchFilterActivity::class.java, Intent().putExtra(c.extraFromIdentityer, type))

    private fun rows(screen: SearchFilterActivity) = screen.findViewById<RecyclerView>(R.id.recyclerMediaList)

    @Test
    fun historyIsListedAndClearedAndASavedFileIsSharedAndDeleted() {
        var nature: ArrayList<LanvovanMediaModel>? = null
        // The delegate stores the list, which stays null on error, so the wait below would not
        // pass.
        GetMediaList.instance!!.loadMediaList(2, 1, RuntimeEnvironment.getApplication(), UserModel(), object : ModelDelegate.ApiDelegate<LanvovanMediaModel> {
            override fun onSuccess(arrData: ArrayList<LanvovanMediaModel>, total: Int) { nature = arrData }
            override fun onError(ErrorMessage: String) {}
        })
        idleUntil("the Nature media") { nature != null }
        val seen = nature!!.take(2)
        val db = DatabaseHandler(RuntimeEnvironment.getApplication())
        // Storing these as history gives the screen known titles to check.
        seen.forEach { db.insertMedia(it, c.historyType) }

        val history = screen(c.historyType)
        assertEquals("History", history.findViewById<TextView>(R.id.txtTitle).text)
        idleUntil("the History rows") { rows(history).adapter!!.itemCount == 2 }
        // The rows keep the order in which the two items were inserted.
        assertEquals(seen.map { it.title }, (0..1).map { rows(history).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txtMediaTitle).text })
        val menu = history.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_history_clear).isVisible)
        menu.performIdentifierAction(R.id.action_history_clear, 0)
        // Clearing acts on the database at once, before the list shows its empty message.
        assertTrue(db.getMediaByFromType(c.historyType).isEmpty())
        idleUntil("the empty History") { history.findViewById<TextView>(R.id.txtError).text == "No History" }

        // Saved: the files downloaded into the app's folder, shared and deleted without the server.
        grantStorage()
        var file: File? = null
        // The first history item is downloaded as a single download, and the completion callback
        // hands back the written file.
        DownloadHelper.instance!!.download(history, seen[0], c.singleDownloadType, 0, object : ModelDelegate.DownloadDelegate {
            override fun onProgress(progress: Float, lanvovanMediaModel: LanvovanMediaModel) {}
            override fun onDownloadStatus(status: Boolean, lanvovanMediaModel: LanvovanMediaModel) {}
            override fun onDownloadComplete(status: Boolean, videoFilePath: File?, lanvovanMediaModel: LanvovanMediaModel) { file = videoFilePath }
        })
        idleUntil("the download") { file != null }
        val saved = screen(c.savedType)
        assertEquals("Saved", saved.findViewById<TextView>(R.id.txtTitle).text)
        idleUntil("the Saved row") { rows(saved).findViewHolderForAdapterPosition(0) != null }
        // On the Saved screen, the share panel hides the download and report actions.
        assertEquals(View.GONE, saved.findViewById<View>(R.id.imgDownload).visibility)
        assertEquals(View.GONE, saved.findViewById<View>(R.id.imgReport).visibility)
        val row = rows(saved).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.imgShare).performClick()
        saved.findViewById<View>(R.id.imgWaShare).performClick()
        val share = shadowOf(saved).nextStartedActivity
        assertEquals("com.whatsapp", share.`package`)
        // The shared stream is the downloaded file itself, compared by path.
        assertEquals(file, File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!))

        row.findViewById<View>(R.id.imgDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the empty Saved list") { saved.findViewById<TextView>(R.id.txtError).text == "No Saved" }
        // Deleting removes the file from disk, not only the row.
        assertFalse(file!!.exists())
    }
}
