/*
 * Keeps users and media records in a local SQLite database with two tables: one for users, keyed
 * by a unique user id, and one for media rows tagged with an integer from-type. The insert methods
 * flatten each model into ContentValues and store list fields as their toString() text.
 * getMediaByFromType parses that text back into lists, so both sides depend on the "[a, b]"
 * format. Most methods open the database, do their work and close it in a finally block;
 * insertUser first calls hasUser and deleteUser, which each close the database, and only then
 * opens it again. Exceptions in the lookup, delete and read methods are printed and turned into
 * false, an empty list or a default user.
 */
package app.renlevo.newvidlyKotlin.SQLliteHelper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.lanvovan.model.UserModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.utils.Const

/**
 * The database name and version come from the companion object. Opening a file saved with a lower
 * version makes SQLiteOpenHelper call onUpgrade, and opening a new file calls onCreate.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    /**
     * The user id is passed as a bound argument, and the result is true as soon as moveToFirst
     * finds one matching row. Any exception makes the result false. Both the cursor and the
     * database are closed before returning.
     */
    fun hasUser(userId: Int): Boolean {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var hasUser = false
        try {
            db = this.writableDatabase
            val selectQuery = "SELECT * FROM $userTable WHERE $userIdColumn =?"
            cursor = db!!.rawQuery(selectQuery, arrayOf(userId.toString()))
            if (cursor!!.moveToFirst()) {
                hasUser = true
                while (cursor.moveToNext()) {
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db?.close()
        }
        return hasUser
    }

    /**
     * Matches on both the media id and the from-type, so hasLike(7, 2) is true only for a row with
     * media_id 7 and from_type 2. The local variable named hasUser holds that result.
     */
    fun hasLike(mediaId: Int, type: Int): Boolean {
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var hasUser = false
        try {
            db = this.writableDatabase
            // Companion.mediaId names the column constant, because the parameter mediaId shadows
            // it inside this method; the same qualifier is used for fromType in later queries.
            val selectQuery =
                "SELECT * FROM $likeTable WHERE ${Companion.mediaId} =? AND $fromType =?"
            cursor = db!!.rawQuery(selectQuery, arrayOf(mediaId.toString(), type.toString()))
            if (cursor!!.moveToFirst()) {
                hasUser = true
                while (cursor.moveToNext()) {
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db?.close()
        }
        return hasUser
    }


    /**
     * Any stored row with the same user id is deleted first: user_id is UNIQUE, so a second insert
     * with that id would fail and insert() would return -1. The fromType argument is saved in the
     * user_from_type column, which getUserByFromType later filters on.
     */
    fun insertUser(userModel: UserModel, fromType: Int): Boolean {
        if (hasUser(userModel.userId)) {
            deleteUser(userModel.userId)
        }
        // hasUser and deleteUser have already closed the database, so this call opens it again.
        // Unlike the lookup and delete methods, this method leaves it open.
        val db: SQLiteDatabase? = this.writableDatabase
        var isInserted: Long = -1
        if (db != null) {
            // The row is committed only if setTransactionSuccessful is reached. If put or insert
            // throws, endTransaction rolls back and the exception reaches the caller, because
            // there is no catch here.
            db.beginTransaction()

            try {
                val values = ContentValues()
                values.put(userIdColumn, userModel.userId)
                values.put(userToken, userModel.token)
                values.put(userSocialId, userModel.socialId)
                values.put(userName, userModel.name)
                values.put(userEmail, userModel.email)
                values.put(userBio, userModel.bio)
                values.put(userAvatarPath, userModel.avatarFolder)
                values.put(userAvatarName, userModel.avatarName)
                values.put(userFromType, fromType)
                isInserted = db.insert(userTable, null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // insert() returns the new row id, or -1 when it fails; a row id of 5 becomes "5", then 5,
        // so the result is true.
        return isInserted.toString().toInt() != -1
    }

    /**
     * Writes one row into the media table tagged with the given type. Nothing checks for an
     * existing row with the same media id, so repeated calls add more rows. A list holding "a" and
     * "b" is stored as "[a, b]", and the owner column gets null when the model has no owner.
     */
    fun insertMedia(lanvovanMediaModel: LanvovanMediaModel, type: Int): Boolean {
        val db: SQLiteDatabase? = this.writableDatabase
        var isInserted: Long = -1
        if (db != null) {
            db.beginTransaction()
            try {
                val values = ContentValues()
                values.put(mediaId, lanvovanMediaModel.id)
                values.put(mediaTitle, lanvovanMediaModel.title)
                values.put(mediaName, lanvovanMediaModel.fileNames.toString())
                values.put(mediaPath, lanvovanMediaModel.folderPaths.toString())
                values.put(mediaType, lanvovanMediaModel.mediaTypes.toString())
                values.put(mediaDescription, lanvovanMediaModel.description)
                values.put(mediaThumbPath, lanvovanMediaModel.thumbFolders.toString())
                values.put(mediaThumbName, lanvovanMediaModel.thumbNames.toString())
                values.put(mediaWidth, lanvovanMediaModel.width)
                values.put(mediaHeight, lanvovanMediaModel.height)
                values.put(mediaPosWidth, lanvovanMediaModel.widths.toString())
                values.put(mediaPosHeight, lanvovanMediaModel.heights.toString())
                values.put(mediaSize, lanvovanMediaModel.fileSize)
                values.put(mediaLike, lanvovanMediaModel.likes)
                values.put(mediaDislike, lanvovanMediaModel.dislikes)
                values.put(mediaComment, lanvovanMediaModel.commentCount)
                values.put(fromType, type)
                values.put(mediaOwnerId, lanvovanMediaModel.owner?.userId)
                isInserted = db.insert(likeTable, null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        return isInserted.toString().toInt() != -1

    }


    /**
     * The id is written into the where clause as an integer. The result is true only when at least
     * one row was deleted, and false on no match or on an exception.
     */
    fun deleteLikesByMediaId(id: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            return db.delete(
                likeTable,
                "$mediaId=$id",
                null
            ) > 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return false

    }

    /**
     * For example, deleteLikesByFromType(1) removes every media row that was saved with type 1 and
     * leaves rows of other types.
     */
    fun deleteLikesByFromType(fromType: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = this.writableDatabase
            return db.delete(likeTable, "${Companion.fromType}=$fromType", null) > 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return false
    }

    /**
     * Removes the user row with this id and closes the database. insertUser relies on this before
     * inserting again.
     */
    fun deleteUser(userId: Int): Boolean {
        var db: SQLiteDatabase? = null
        try {
            db = writableDatabase
            return db.delete(userTable, "$userIdColumn=$userId", null) > 0
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db?.close()
        }
        return false
    }

    /**
     * Builds one model for each matching row, in cursor order. The list is empty when nothing
     * matches. If an exception happens partway, the models already built are still returned.
     */
    fun getMediaByFromType(fromType: Int): ArrayList<LanvovanMediaModel> {
        val mediaList = ArrayList<LanvovanMediaModel>()
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        try {
            // Select All Query
            val selectQuery = "SELECT * FROM $likeTable WHERE ${Companion.fromType}=$fromType"
            db = readableDatabase
            cursor = db!!.rawQuery(selectQuery, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val lanvovanMediaModel =
                        LanvovanMediaModel(Const.getInstance()!!.playableStatus)

                    lanvovanMediaModel.id = cursor.getInt(cursor.getColumnIndex(mediaId))
                    lanvovanMediaModel.title = cursor.getString(cursor.getColumnIndex(mediaTitle))
                    // The list text is parsed back by removing the brackets and splitting on ", ",
                    // the separator toString() wrote. For example "[a, b]" gives "a" and "b", and
                    // an empty list "[]" gives none.
                    var mediaPath = cursor.getString(cursor.getColumnIndex(mediaPath))
                    mediaPath = mediaPath.replace("[", "")
                    mediaPath = mediaPath.replace("]", "")
                    lanvovanMediaModel.folderPaths = ArrayList(mediaPath.split(", ").filter { it.isNotEmpty() })

                    var mediaName = cursor.getString(cursor.getColumnIndex(mediaName))
                    mediaName = mediaName.replace("[", "")
                    mediaName = mediaName.replace("]", "")
                    lanvovanMediaModel.fileNames = ArrayList(mediaName.split(", ").filter { it.isNotEmpty() })

                    // The stored text "[3, 5]" becomes "3, 5" once the brackets are removed. Each
                    // part is then trimmed and converted with toInt, so any non-numeric part
                    // throws and ends the loop through the outer catch.
                    var mediaPosWidth = cursor.getString(cursor.getColumnIndex(mediaPosWidth))
                    mediaPosWidth = mediaPosWidth.replace("[", "")
                    mediaPosWidth = mediaPosWidth.replace("]", "")
                    // "[3, 5]" gives "3" and " 5", which trim to 3 and 5. An empty list was stored
                    // as "[]", which gives one blank string; it is dropped, so the list stays empty.
                    val widthPosArray: List<String> = mediaPosWidth.split(",").filter { it.isNotBlank() }
                    lanvovanMediaModel.mediaTypes.clear()
                    for (width in widthPosArray) {
                        lanvovanMediaModel.widths.add(width.trim().toInt())
                    }

                    var mediaPosHeight = cursor.getString(cursor.getColumnIndex(mediaPosHeight))
                    mediaPosHeight = mediaPosHeight.replace("[", "")
                    mediaPosHeight = mediaPosHeight.replace("]", "")
                    val heightPosArray: List<String> = mediaPosHeight.split(",").filter { it.isNotBlank() }
                    lanvovanMediaModel.mediaTypes.clear()
                    for (height in heightPosArray) {
                        lanvovanMediaModel.heights.add(height.trim().toInt())
                    }

                    // Media types are stored and parsed the same way as the widths, for example
                    // "[1, 2]" gives the types 1 and 2.
                    var mediaType = cursor.getString(cursor.getColumnIndex(mediaType))
                    mediaType = mediaType.replace("[", "")
                    mediaType = mediaType.replace("]", "")
                    val typeArray: List<String> = mediaType.split(",").filter { it.isNotBlank() }
                    lanvovanMediaModel.mediaTypes.clear()
                    for (type in typeArray) {
                        lanvovanMediaModel.mediaTypes.add(type.trim().toInt())
                    }

                    lanvovanMediaModel.description = cursor.getString(cursor.getColumnIndex(mediaDescription))

                    var mediaThumbPath = cursor.getString(cursor.getColumnIndex(mediaThumbPath))
                    mediaThumbPath = mediaThumbPath.replace("[", "")
                    mediaThumbPath = mediaThumbPath.replace("]", "")
                    lanvovanMediaModel.thumbFolders =
                        ArrayList(mediaThumbPath.split(", ").filter { it.isNotEmpty() })

                    var mediaThumbName = cursor.getString(cursor.getColumnIndex(mediaThumbName))
                    mediaThumbName = mediaThumbName.replace("[", "")
                    mediaThumbName = mediaThumbName.replace("]", "")
                    lanvovanMediaModel.thumbNames =
                        ArrayList(mediaThumbName.split(", ").filter { it.isNotEmpty() })

                    // The scalar columns are read with the getter matching the type they were
                    // stored with: int for sizes and counts, long for file size and likes.
                    lanvovanMediaModel.width = cursor.getInt(cursor.getColumnIndex(mediaWidth))
                    lanvovanMediaModel.height = cursor.getInt(cursor.getColumnIndex(mediaHeight))
                    lanvovanMediaModel.fileSize = cursor.getLong(cursor.getColumnIndex(mediaSize))
                    lanvovanMediaModel.likes = cursor.getLong(cursor.getColumnIndex(mediaLike))
                    lanvovanMediaModel.dislikes = cursor.getInt(cursor.getColumnIndex(mediaDislike))
                    lanvovanMediaModel.commentCount = cursor.getInt(cursor.getColumnIndex(mediaComment))


                    // The owner is rebuilt with only its user id, so any other owner field keeps
                    // whatever a new UserModel holds by default.
                    var user = UserModel()
                    user.userId = cursor.getInt(cursor.getColumnIndex(mediaOwnerId))
                    lanvovanMediaModel.owner = user

                    mediaList.add(lanvovanMediaModel)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db?.close()
        }
        return mediaList
    }

    /**
     * Returns the first user row with this from-type. When no row matches or the read fails, it
     * returns a UserModel whose userId is Const's noUserId, so callers can test for that id. The
     * from-type itself is not copied back into the model.
     */
    fun getUserByFromType(fromType: Int): UserModel {
        val user = UserModel()
        user.userId = Const.getInstance()!!.noUserId
        val db: SQLiteDatabase? = this.writableDatabase
        val query = "SELECT  * FROM $userTable WHERE $userFromType = $fromType"

        var cursor: Cursor? = null
        if (db != null) {
            try {
                // The read runs inside a transaction that is always ended in the inner finally.
                // The outer finally closes only the cursor; the database stays open.
                db.beginTransaction()
                try {
                    cursor = db.rawQuery(query, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        user.userId = cursor.getInt(cursor.getColumnIndex(userIdColumn))
                        user.token = cursor.getString(cursor.getColumnIndex(userToken))
                        user.socialId = cursor.getString(cursor.getColumnIndex(userSocialId))
                        user.name = cursor.getString(cursor.getColumnIndex(userName))
                        user.email = cursor.getString(cursor.getColumnIndex(userEmail))
                        user.bio = cursor.getString(cursor.getColumnIndex(userBio))
                        user.avatarFolder = cursor.getString(cursor.getColumnIndex(userAvatarPath))
                        user.avatarName = cursor.getString(cursor.getColumnIndex(userAvatarName))

                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (error: Exception) {
                error.printStackTrace()
            } finally {
                cursor?.close()
            }
        }
        return user
    }


    /**
     * Holds the database name, the version and every table and column name, shared by the create
     * statements, the queries and the ContentValues keys. Because creation uses CREATE TABLE IF
     * NOT EXISTS, renaming a column here does not change a table that already exists on the
     * device.
     */
    companion object {
        private var dbVersion = 4
        private var dbName = "LanvovanDB"
        private var likeTable = "LanvovanLikeTable"
        private var userTable = "LanvovanUserTable"

        // Table Columns for user table
        private var userIdColumn = "user_id"
        private var userToken = "user_token"
        private var userSocialId = "user_social_id"
        private var userName = "user_name"
        private var userEmail = "user_email"
        private var userBio = "user_bio"
        private var userAvatarPath = "user_avatar_path"
        private var userAvatarName = "user_avatar_name"
        private var userFromType = "user_from_type"

        //Table Columns for media table
        private var mediaAutoId = "media_auto_id"
        private var mediaId = "media_id"
        private var mediaTitle = "media_title"
        private var mediaPath = "media_path"
        private var mediaName = "media_name"
        private var mediaType = "media_type"
        private var mediaDescription = "media_description"
        private var mediaThumbPath = "media_thumbpath"
        private var mediaThumbName = "media_thumbname"
        private var mediaWidth = "media_width"
        private var mediaHeight = "media_height"
        private var mediaPosWidth = "media_pos_width"
        private var mediaPosHeight = "media_pos_height"
        private var mediaSize = "media_size"
        private var mediaLike = "media_like"
        private var mediaDislike = "media_dislike"
        private var mediaComment = "media_comment"
        private var fromType = "from_type"
        /**
         * This media-table column has the same name as the user table's id column and holds the
         * owner's user id for each media row.
         */
        private var mediaOwnerId = "user_id"

        // Auto id column for user table
        private var userAutoId = "user_auto_id"
    }


    /**
     * The media table uses an autoincrement key, so one media id may appear in many rows. The user
     * table enforces a single row per user_id with UNIQUE.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        val CREATE_MEDIA_TABLE =
            "CREATE TABLE IF NOT EXISTS $likeTable " +
                    "($mediaAutoId " +
                    " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$mediaId INTEGER," +
                    "$mediaTitle TEXT," +
                    "$mediaName TEXT," +
                    "$mediaPath TEXT," +
                    "$mediaType TEXT," +
                    "$mediaDescription TEXT," +
                    "$mediaThumbPath TEXT," +
                    "$mediaThumbName TEXT," +
                    "$mediaWidth INTEGER," +
                    "$mediaHeight INTEGER," +
                    "$mediaPosWidth TEXT," +
                    "$mediaPosHeight TEXT," +
                    "$mediaSize INTEGER," +
                    "$mediaLike INTEGER," +
                    "$mediaDislike INTEGER," +
                    "$mediaComment INTEGER," +
                    "$fromType INTEGER," +
                    "$mediaOwnerId INTEGER);"

        sqLiteDatabase?.execSQL(CREATE_MEDIA_TABLE)

        val CREATE_USER_TABLE =
            "CREATE TABLE IF NOT EXISTS $userTable " +
                    "($userAutoId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$userIdColumn INTEGER UNIQUE," +
                    "$userToken TEXT," +
                    "$userSocialId TEXT," +
                    "$userName TEXT," +
                    "$userEmail TEXT," +
                    "$userBio TEXT," +
                    "$userAvatarPath TEXT," +
                    "$userAvatarName TEXT," +
                    "$userFromType INTEGER);"
        sqLiteDatabase?.execSQL(CREATE_USER_TABLE)

    }

    /**
     * When the target version is 4, the media table is dropped, and onCreate then re-creates it
     * empty, so saved media rows are lost. The user table is not dropped here, and IF NOT EXISTS
     * keeps it unchanged.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        if (newVersion==4){
            sqLiteDatabase!!.execSQL("DROP TABLE IF EXISTS $likeTable")
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $likeTable")
        }
        onCreate(sqLiteDatabase)
    }
}
