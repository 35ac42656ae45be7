/*
 * Calls the feed's data layer directly, with no screens: loadMediaList for each kind of category
 * code, fetchCategories, and onResponseBody. The answers are compared with lists computed from the
 * stub server's state. Each request becomes a result triple through answer, which runs the looper
 * until the delegate calls back. Expected orders are built with the newest comparator and the
 * published filter, matching the ordering and filtering that the routes are checked against.
 */
package com.lanvovan

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.CategoryModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Response

/** The rules the feed rests on: GetMediaList's parsing and routing, GetCategoryList's Home entry, the error paths. */
class MediaListRulesTest : AppTest() {
    private val c = Const.instance
    private val context get() = RuntimeEnvironment.getApplication()

    /** The list (and count) or the error message a request answers with. */
    private fun <T> answer(call: (ModelDelegate.ApiDelegate<T>) -> Unit): Triple<ArrayList<T>?, Int, String?> {
        // Holds the one outcome: the items and page count on success, or null, 0 and the message
        // on error.
        var result: Triple<ArrayList<T>?, Int, String?>? = null
        call(object : ModelDelegate.ApiDelegate<T> {
            override fun onSuccess(items: ArrayList<T>, totalPages: Int) { result = Triple(items, totalPages, null) }
            override fun onError(message: String) { result = Triple(null, 0, message) }
        })
        // The callback can arrive later on the main looper, so the test idles until a result is
        // set.
        idleUntil("the answer") { result != null }
        return result!!
    }

    /**
     * A default UserModel stands for no particular user; the posts route reads its userId.
     */
    private fun media(category: Int, page: Int, user: UserModel = UserModel()) =
        answer<LanvovanMediaModel> { GetMediaList.instance!!.loadMediaList(category, page, context, user, it) }

    private fun ids(category: Int, page: Int, user: UserModel = UserModel()) = media(category, page, user).first?.map { it.id }

    /**
     * Published means status 1 and not scheduled.
     */
    private fun published() = serverList("media").filter { it.optInt("status") == 1 && it.optInt("scheduled") == 0 }

    /**
     * Newest first by created_ms, and the higher id first when two items share a time.
     */
    private val newest = compareByDescending<JSONObject> { it.optLong("created_ms") }.thenByDescending { it.optInt("id") }

    @Test
    fun parsesTypesSeveralFilesCountsAndOwner() {
        // Keyed by id, so items are picked without relying on their order.
        val funny = media(1, 1).first!!.associateBy { it.id }
        val food = funny.getValue(2)  // an image of three files
        val seed = serverList("media").first { it.getInt("id") == 2 }
        val base = server.baseUrl() + "files/"
        assertEquals(listOf("food1.png", "food2.png", "food3.png"), food.fileNames)
        assertEquals(food.fileNames, food.thumbNames)
        // All three files of image 2 share the media/2/ folder, and an image uses its own files
        // and folders as thumbnails.
        assertEquals(List(3) { base + "media/2/" }, food.folderPaths)
        assertEquals(food.folderPaths, food.thumbFolders)
        assertEquals(List(3) { c.imageMediaType }, food.mediaTypes)
        assertEquals(listOf(640, 640), listOf(food.width, food.height))
        val comments = serverList("comments").count { it.optInt("main_id") == 2 && it.optInt("parent_id") == 0 }.toLong()
        // The comment count includes only top-level comments (parent_id 0) on item 2. serverStatus
        // echoes the server's 1, and status becomes the app's playable status.
        assertEquals(listOf(seed.optLong("likes"), seed.optLong("dislikes"), comments, 1L, c.playableStatus.toLong()),
            listOf(food.likes, food.dislikes.toLong(), food.commentCount.toLong(), food.serverStatus.toLong(), food.status.toLong()))
        val ravi = serverList("users").first { it.getInt("id") == 2 }
        with(food.owner!!) {
            assertEquals(listOf<Any?>(2, "Ravi Kumar", ravi.getString("token"), base + "avatars/2/", "ravi.png"),
                listOf(userId, name, token, avatarFolder, avatarName))
        }
        assertEquals(listOf(c.gifMediaType), funny.getValue(3).mediaTypes)  // a GIF
        assertNull(funny.getValue(3).owner!!.avatarName)  // its owner has no picture

        val clips = media(4, 1).first!!.first { it.id == 4 }  // a video of two files
        assertEquals(listOf("clip1.mp4", "clip2.mp4"), clips.fileNames)
        assertEquals(listOf("clip1.png", "clip2.png"), clips.thumbNames)
        // A video's thumbnails sit in a thumbs/ subfolder, unlike an image's.
        assertEquals(List(2) { base + "media/4/thumbs/" }, clips.thumbFolders)
        assertEquals(List(2) { c.videoMediaType }, clips.mediaTypes)
        // Widths then heights: the two clips are 640 by 360 and 360 by 640.
        assertEquals(listOf(640, 360, 360, 640), clips.widths + clips.heights)
    }

    @Test
    fun routesByCategoryCodeAndPage() {
        // Emptied so that Home page 1 is fetched from the server, not taken from the cache.
        AppDataHandler.instance!!.mediaList.clear()
        // Home: newest 10, then the day's most liked 10, then all in random order
        assertEquals(published().sortedWith(newest).take(10).map { it.getInt("id") }, ids(c.homeCategoryId, 1))
        // The cutoff is 86400000 ms, one day, before now.
        val day = System.currentTimeMillis() - 86400000L
        assertEquals(published().filter { it.optLong("created_ms") >= day }.sortedWith(compareByDescending<JSONObject> { it.optInt("likes") }
            .then(newest)).take(10).map { it.getInt("id") }, ids(c.homeCategoryId, 2))
        val random = ids(c.homeCategoryId, 3)!!
        // Page 3 is random, so only its size and membership are checked: 20 distinct ids, or every
        // published item if there are fewer.
        assertEquals(minOf(20, published().size), random.toSet().size)
        assertEquals(true, published().map { it.getInt("id") }.containsAll(random))
        // page 1 of Home comes from the cache once Splash filled it
        AppDataHandler.instance!!.mediaList.add(LanvovanMediaModel())
        val cached = media(c.homeCategoryId, 1)
        assertSame(AppDataHandler.instance!!.mediaList, cached.first)
        assertEquals(AppDataHandler.instance!!.pageSize, cached.second)
        AppDataHandler.instance!!.mediaList.clear()

        // a category: its published, unscheduled media, newest first, 20 a page
        fun inCategory(id: Int) = published().filter { m -> m.getJSONArray("categories").let { a -> (0 until a.length()).any { a.getInt(it) == id } } }
        assertEquals(inCategory(1).sortedWith(newest).map { it.getInt("id") }, ids(1, 1))
        assertEquals(inCategory(3).sortedWith(newest).map { it.getInt("id") }, ids(3, 1))
        // Category 3's second page is empty and comes back as the no-data error.
        assertEquals(c.noDataMessage, media(3, 2).third)  // an empty page

        // a user's posts: published only, and also pending ones to the signed-in owner
        val asha = UserModel().apply { userId = 1 }
        val own = serverList("media").filter { it.optInt("user_id") == 1 }.sortedWith(newest)
        // With no user stored as signed in, a user's posts include only status 1.
        assertEquals(own.filter { it.optInt("status") == 1 }.map { it.getInt("id") }, ids(c.postsType, 1, asha))
        DatabaseHandler(context).insertUser(asha, c.signedInUserType)
        // Once that user is stored as signed in, statuses 1 to 3 are listed too.
        assertEquals(own.filter { it.optInt("status") in 1..3 }.map { it.getInt("id") }, ids(c.postsType, 1, asha))

        // liked: from the local database
        assertEquals(c.noDataMessage, media(c.likedType, 1).third)
        DatabaseHandler(context).insertMedia(media(4, 1).first!!.first { it.id == 4 }, c.likedType)
        assertEquals(listOf(4), ids(c.likedType, 1))
    }

    @Test
    fun categoriesStartWithHomeAndErrorRepliesAreReported() {
        val categories = GetCategoryList.instance!!
        categories.getCategories().clear()
        val names = serverList("categories").map { it.getString("name") }
        // Run twice to show that a second fetch does not put Home in front again.
        repeat(2) {  // Home once, each time
            val (list, _, _) = answer<CategoryModel> { categories.fetchCategories(it) }
            assertEquals(listOf("Home") + names, list!!.map { it.getName() })
            assertEquals(c.homeCategoryId, list[0].getId())
        }

        val token = System.getProperty("lanvovan.token")
        // The request token is read from this property, so a changed value is refused; it is
        // restored in finally.
        System.setProperty("lanvovan.token", "not-$token")  // the server refuses the call
        try {
            // A refused media call gives the retry message, while a refused category call gives
            // the no-data message.
            assertEquals(c.errorRetryMessage, media(1, 1).third)
            assertEquals(c.noDataMessage, answer<CategoryModel> { categories.fetchCategories(it) }.third)
        } finally {
            System.setProperty("lanvovan.token", token)
        }
        // A reply that is not JSON, or has no "data" array, is an error too.
        for (body in listOf("", "{\"status\":false}"))
            // An empty body cannot be parsed, and a JSON object without a data array has nothing
            // to list; both give the retry message.
            assertEquals(c.errorRetryMessage, answer<LanvovanMediaModel> { GetMediaList.instance!!.onResponseBody(Response.success(ResponseBody.create(null, body)), it) }.third)
    }
}
