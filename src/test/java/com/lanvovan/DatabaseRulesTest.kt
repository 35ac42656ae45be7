/*
 * Checks DatabaseHandler's storage rules on the app's database. One test stores a signed-in user,
 * stores it again after a change, reads every field back and deletes it; when no user is stored,
 * the lookup reports noUserId. The other test stores parsed feed items under different types and
 * reads back their fields and per-file lists. It checks that an item without files does not cut
 * off the rows after it, and that likes can be deleted by media id and by type.
 */
package com.lanvovan

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DatabaseRulesTest : AppTest() {
    @Test
    fun userIsStoredReplacedAndRemoved() {
        val db = DatabaseHandler(app)
        val c = Const.instance
        // With no user stored, the lookup returns a model whose userId is noUserId, not null.
        assertEquals(c.noUserId, db.getUserByFromType(c.signedInUserType).userId)
        val user = signIn(2).apply { socialId = "1002"; email = "ravi@example.com"; avatarFolder = "http://h/avatars/2/"; avatarName = "ravi.png" }
        db.insertUser(user, c.signedInUserType)
        user.bio = "New bio"
        // A second insert of the same user replaces the first, so the read below sees New bio.
        db.insertUser(user, c.signedInUserType)
        val back = db.getUserByFromType(c.signedInUserType)
        assertEquals(listOf(2, "Ravi Kumar", "New bio", user.token, "1002", "ravi@example.com", "http://h/avatars/2/", "ravi.png"),
            listOf(back.userId, back.name, back.bio, back.token, back.socialId, back.email, back.avatarFolder, back.avatarName))
        db.deleteUser(2)
        assertEquals(c.noUserId, db.getUserByFromType(c.signedInUserType).userId)
    }

    @Test
    fun mediaOfSeveralFilesComesBackWhole() {
        val db = DatabaseHandler(app)
        val c = Const.instance
        val images = media(2)
        val video = media(4)
        db.insertMedia(images, c.likedType)
        db.insertMedia(video, c.historyType)
        for ((type, m) in listOf(c.likedType to images, c.historyType to video)) {
            // single() throws unless the type holds exactly one row, so each item stays under its
            // own type.
            val back = db.getMediaByFromType(type).single()
            assertEquals(listOf(m.id, m.title, m.description, m.width, m.height, m.likes, m.dislikes, m.commentCount, m.owner!!.userId),
                listOf(back.id, back.title, back.description, back.width, back.height, back.likes, back.dislikes, back.commentCount, back.owner!!.userId))
            assertEquals(listOf(m.fileNames, m.folderPaths, m.thumbFolders, m.thumbNames, m.mediaTypes, m.widths, m.heights),
                listOf(back.fileNames, back.folderPaths, back.thumbFolders, back.thumbNames, back.mediaTypes, back.widths, back.heights))
        }
        // An item stored without files (its lists empty) comes back, and so do the rows after it.
        db.insertMedia(LanvovanMediaModel(c.playableStatus).apply { id = 99; title = "No files" }, c.savedType)
        db.insertMedia(images, c.savedType)
        val listed = db.getMediaByFromType(c.savedType)
        // Rows of a type come back in the order they were inserted: 99, then 2.
        assertEquals(listOf(99, 2), listed.map { it.id })
        // The three lists of the fileless item come back empty.
        assertEquals(List(3) { emptyList<Int>() }, listOf(listed[0].mediaTypes, listed[0].widths, listed[0].heights))
        db.deleteLikesByMediaId(2)
        // Only media 2 was stored as liked, so deleting by its id leaves likedType empty.
        assertEquals(0, db.getMediaByFromType(c.likedType).size)
        db.deleteLikesByFromType(c.historyType)
        assertFalse(db.hasLike(4, c.historyType))
    }
}
