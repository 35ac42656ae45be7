/*
 * Turns a category code into a media source (the paged home feed, a category page, one user's
 * uploads, a local database list or downloaded files) and reports the result through an
 * ApiDelegate. loadMediaList picks the source. loadMediaPage and loadUserMedia build a query map
 * with a JSON where string, enqueue a Retrofit call and pass the reply to onResponseBody.
 * onResponseBody reads the body once and hands the text to parseData. parseData parses the top
 * level on the calling thread, builds LanvovanMediaModel items in an AsyncTask, then calls
 * onSuccess with the list and the server's count, or onError when nothing was kept. deleteMedia
 * uses a LoginApiDelegate and reports only success or failure.
 */
package com.lanvovan.modelList

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.BaseActivity
import com.lanvovan.SearchFilterActivity
import com.lanvovan.UserProfileActivity
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.UserModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Builds media list requests, parses the JSON replies into LanvovanMediaModel lists and reports the
 * outcome through the given ApiDelegate. It keeps no per-request state, so one shared instance
 * serves every caller.
 */
class GetMediaList {

    /**
     * The top-level parse runs on the calling thread, the per-item loop runs in doInBackground,
     * and the delegate is called from onPostExecute. The anonymous AsyncTask captures mediaList,
     * count and delegate.
     */
    @SuppressLint("StaticFieldLeak")
    private fun parseData(json :String,delegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>){
        try {

            // mediaList and count are written in doInBackground and read in onPostExecute.
            // AsyncTask runs onPostExecute only after doInBackground has returned, so it sees
            // their final values.
            val mediaList = ArrayList<LanvovanMediaModel>()
            var count = 0
            // Parsed here, so that a reply that is not JSON or has no "data" array reaches the
            // catch below; "data" is required, unlike "count".
            val jsonObject = JSONObject(json)
            val jsonArray = jsonObject.getJSONArray("data")
            // The JSONException catch below covers only the lines before execute(). Anything
            // thrown inside doInBackground happens later on a worker thread and does not reach it.
            object : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg p0: Void?): Void? {
                    // count stays 0 when the reply has no "count". It is passed to onSuccess as
                    // the server gave it and is not derived from the list size.
                    if (jsonObject.has("count"))
                        count = jsonObject.optInt("count")
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val model = LanvovanMediaModel()
                            // Every element of "data" must be a JSON object, or this cast throws.
                            val jsonObj = jsonArray.get(i) as JSONObject
                            model.id = jsonObj.optInt("id")
                            model.title = jsonObj.optString("title")
                            // parse videos
                            var videosRead = false
                            // A complete entry adds exactly one value to each of fileNames, folderPaths,
                            // thumbNames, thumbFolders, widths, heights and mediaTypes, so one index refers
                            // to the same file in every list. An entry that throws is skipped from
                            // the point of failure.
                            if (jsonObj.has("video") && !jsonObj.isNull("video")) {
                                val videoFiles = jsonObj.optJSONArray("video")
                                for (t in 0 until videoFiles.length()) {
                                    try {
                                        val nestedObj = videoFiles.optJSONObject(t)
                                        model.fileNames.add(nestedObj.optString("name"))
                                        model.folderPaths.add(nestedObj.optString("folder_path"))
                                        // A video file's thumbnail size comes from
                                        // thumb.files.original, not from the video entry itself.
                                        val nestedThumb =
                                            nestedObj.optJSONObject("thumb")
                                                .optJSONObject("files")
                                                .optJSONObject("original")
                                        model.thumbNames.add(
                                            nestedObj.optJSONObject("thumb").optString("name")
                                        )
                                        // The thumbnail folder is the file's folder_path with
                                        // "thumbs/" appended. For example, "a/b/" becomes
                                        // "a/b/thumbs/". No separator is inserted, so "a/b" would
                                        // give "a/bthumbs/".
                                        model.thumbFolders.add(
                                            nestedObj.optString("folder_path")
                                                .toString() + "thumbs/"
                                        )

                                        // A missing width or height reads as 0, and that 0 is
                                        // still added to widths and heights.
                                        val nestedThumbWidth = nestedThumb.optInt("width", 0)
                                        val nestedThumbHeight = nestedThumb.optInt("height", 0)
                                        model.widths.add(nestedThumbWidth)
                                        model.heights.add(nestedThumbHeight)

                                        // model.width and model.height hold the largest values
                                        // seen over all files of the item, each maxed on its own.
                                        // Files of 640x480 and 480x800 give 640x800, a size that
                                        // no single file has.
                                        if (model.width < nestedThumbWidth) {
                                            model.width = nestedThumbWidth
                                        }
                                        if (model.height < nestedThumbHeight) {
                                            model.height = nestedThumbHeight
                                        }

                                        // The code follows the item's "type", not the file. A
                                        // missing type reads as "" and gets imageMediaType.
                                        if (jsonObj.optString("type") == "Video") {
                                            model.mediaTypes.add(Const.instance!!.videoMediaType)
                                        } else if (jsonObj.optString("type") == "GIF") {
                                            model.mediaTypes.add(Const.instance!!.gifMediaType)
                                        } else {
                                            model.mediaTypes.add(Const.instance!!.imageMediaType)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                                videosRead = true
                            }
                            // parse images
                            var imagesRead = false
                            // For images and GIFs each file is its own thumbnail, so thumbNames
                            // and thumbFolders repeat name and folder_path, and the size comes
                            // from files.original.
                            if (jsonObj.has("imagegif") && !jsonObj.isNull("imagegif")) {
                                val imageFiles = jsonObj.optJSONArray("imagegif")
                                for (t in 0 until imageFiles.length()) {
                                    try {
                                        val imgData = imageFiles.optJSONObject(t)
                                        model.fileNames.add(imgData.optString("name"))
                                        model.folderPaths.add(imgData.optString("folder_path"))
                                        model.thumbNames.add(imgData.optString("name"))
                                        model.thumbFolders.add(imgData.optString("folder_path"))
                                        val files = imgData.optJSONObject("files")
                                            .optJSONObject("original")
                                        val fileWidth = files.optInt("width", 0)
                                        val fileHeight = files.optInt("height", 0)
                                        model.widths.add(fileWidth)
                                        model.heights.add(fileHeight)
                                        if (model.width < fileWidth) {
                                            model.width = fileWidth
                                        }
                                        if (model.height < fileHeight) {
                                            model.height = fileHeight
                                        }
                                        if (jsonObj.optString("type") == "Video") {
                                            model.mediaTypes.add(Const.instance!!.videoMediaType)
                                        } else if (jsonObj.optString("type") == "GIF") {
                                            model.mediaTypes.add(Const.instance!!.gifMediaType)
                                        } else {
                                            model.mediaTypes.add(Const.instance!!.imageMediaType)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                                imagesRead = true
                            }
                            // A null "users" makes optJSONObject return null, so the next access
                            // throws and the catch runs. model.owner then keeps its default, but
                            // the item is still added.
                            if (jsonObj.has("users")) {
                                try {
                                    val owner = UserModel()
                                    val ownerData = jsonObj.optJSONObject("users")
                                    owner.userId = ownerData.optInt("id")
                                    owner.name = ownerData.optString("name")
                                    owner.bio = ownerData.optString("bio")
                                    // deleteMedia sends the owner's token back as user_token.
                                    owner.token = ownerData.optString("token")
                                    // Avatar fields are set only when "avatar" is non-null and the
                                    // owner object's own "name" is non-null. Otherwise they keep
                                    // their defaults.
                                    if (ownerData.has("avatar")) {
                                        try {
                                            if (!ownerData.isNull("avatar")) {
                                                val avatarModel = ownerData.optJSONObject("avatar")
                                                if (!ownerData.isNull("name")) {
                                                    owner.avatarFolder = avatarModel.optString("folder_path")
                                                    owner.avatarName = avatarModel.optString("name")
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }
                                    model.owner = owner
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            // The server's status is kept in serverStatus. Every parsed item gets
                            // playableStatus as its status.
                            model.description = jsonObj.optString("description")
                            // likes is read as a Long, while dislikes and comments_count are read
                            // as Ints.
                            model.likes = jsonObj.optLong("likes")
                            model.dislikes = jsonObj.optInt("dislikes")
                            model.commentCount = jsonObj.optInt("comments_count")
                            model.serverStatus = jsonObj.optInt("status")
                            model.status = Const.instance!!.playableStatus
                            // add to list
                            if (videosRead || imagesRead){
                                mediaList.add(model)
                            }
                        }
                    }
                    return null
                }

                override fun onPostExecute(result: Void?) {
                    super.onPostExecute(result)
                    // An empty list reports noDataMessage even when the server sent a nonzero
                    // count.
                    if(mediaList.size > 0){
                        delegate.onSuccess(mediaList,count)
                    }else{
                        delegate.onError(Const.instance!!.noDataMessage)
                    }
                }
            }.execute()
        }catch (ex : JSONException){
            ex.printStackTrace()
            // Reached when the reply is not a JSON object or has no "data" array. The AsyncTask is
            // never started in that case.
            delegate.onError(Const.instance!!.errorRetryMessage)
        }
    }

    /**
     * Fetches one user's items, 20 per page, newest first, with owner data. Status "1" is always
     * requested. When the stored user of type signedInUserType has this userId, "2" and "3" are
     * added, giving a where of [{"key":"status","condition":"=","value":["1","2","3"]}].
     */
    fun loadUserMedia(userId: Int, categoryId: Int, page: Int, context: Context, apiDelegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>) {
        val info = HashMap<String, String>()
        info["token"] = ServiceHelper.instance!!.show()
        info["limit"] = Const.instance!!.pageSize.toString()
        info["page"] = page.toString()
        info["with_content"] = "yes"
        info["order_by"] = "created_at"
        info["with"] = "users"
        // x is the current time in milliseconds, so the parameters differ on every call.
        info["x"] = System.currentTimeMillis().toString()

        val whereArray = JSONArray()
        whereArray.put("1")
        // Builds a new DatabaseHandler and reads the signed-in user synchronously on the calling
        // thread. The match is by userId alone.
        if (DatabaseHandler(context).getUserByFromType(Const.instance!!.signedInUserType).userId == userId) {
            whereArray.put("2")
            whereArray.put("3")

        }

        val finalObject = JSONObject()
        finalObject.put("key", "status")
        finalObject.put("condition", "=")
        finalObject.put("value", whereArray)

        val whereArrayMain = JSONArray()
        whereArrayMain.put(finalObject)

        // The where filter travels as a JSON string inside the query map, not as separate
        // parameters.
        val whereQuery = whereArrayMain.toString()
        info["where"] = whereQuery

        val getResponse = ServiceHelper.instance!!.retrofit.create(ServiceHelper.UserService::class.java)
        // The reply goes through onResponseBody, so a user's uploads are parsed by the same
        // parseData as feed pages.
        val call = getResponse.updateUserData(userId, info)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("Fail : ", "fail")
                apiDelegate.onError(Const.instance!!.errorRetryMessage)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                onResponseBody(response, apiDelegate)
            }
        })
    }

    /**
     * Answers synchronously from the local database, so the delegate is called before this method
     * returns. It passes the list size as the count, or noDataMessage when the type has no stored
     * items.
     */
    fun loadLocalMedia(type: Int, context: Context, apiDelegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>) {

        val mediaList = DatabaseHandler(context).getMediaByFromType(type)
        if (mediaList.size > 0) {
            apiDelegate.onSuccess(mediaList, mediaList.size)
        } else {
            apiDelegate.onError(Const.instance!!.noDataMessage)
        }
    }

    /**
     * Routes by category code. homeCategoryId is the paged main feed. likedType and
     * historyType come from the local database, postsType from the user's uploads and
     * savedType from downloads. Any other value is a category id.
     */
    fun loadMediaList(category: Int, page: Int, context: Context, userModel: UserModel,
                      apiDelegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>) {
        var category = category
        var page = page
        var orderBy: String
        var limit: Int
        // day stays 1 on every path. loadMediaPage sends it only when randomNumber is true.
        var randomNumber = false
        var day = 1
        if (category == Const.instance!!.homeCategoryId) {
            if (page == 1){
                // Page 1 of the home feed is served from AppDataHandler's cached list when that
                // list has items. The count is AppDataHandler's pageSize rather than a server
                // count, and no request is made.
                if (AppDataHandler.instance!!.mediaList.size > 0){
                    apiDelegate.onSuccess(AppDataHandler.instance!!.mediaList,AppDataHandler.instance!!.pageSize)
                    return
                }
            }
            // first two pages: newest, then most liked; later pages in random order
            page -= 2
            if (page == -1){
                page = 1
                limit = 10
                orderBy = "created_at"
            }else if (page  == 0){
                randomNumber = true
                page = 1
                limit = 10
                orderBy = "likes"
            }else{
                limit = Const.instance!!.pageSize
                orderBy = "random"
            }
        }else if (category == Const.instance!!.likedType) {
            loadLocalMedia(Const.instance!!.likedType, context, apiDelegate)
            return
        } else if (category == Const.instance!!.postsType) {// user uploads
            loadUserMedia(userModel.userId, category, page, context, apiDelegate)
            return
        } else if (category == Const.instance!!.historyType) {
            loadLocalMedia(Const.instance!!.historyType, context, apiDelegate)
            return
        } else if (category == Const.instance!!.savedType) {// downloads
            // context must be an Activity here, or the cast throws. For SearchFilterActivity and
            // UserProfileActivity the downloads are read only after requestPermission calls back.
            // For any other Activity the method returns without calling the delegate.
            if (context as Activity is SearchFilterActivity) {
                (context as BaseActivity).requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {

                        DownloadHelper.instance!!.getDownloadedMediaFiles(context, apiDelegate)
                    }
                })
                return
            } else if (context is UserProfileActivity) {
                (context as BaseActivity).requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {

                        DownloadHelper.instance!!.getDownloadedMediaFiles(context, apiDelegate)
                    }
                })
                return
            } else {
                return
            }
        } else {
            // Every other code is treated as a category id and loaded newest first, pageSize at a
            // time, with the page as given.
            orderBy = "created_at"
            limit = Const.instance!!.pageSize
        }
        loadMediaPage(orderBy, limit, category, page, randomNumber, day, apiDelegate)
    }



    /**
     * user_token is the owner's token, parsed from "users".
     * The call throws when that field is null.
     */
    fun deleteMedia(lanvovanMediaModel: LanvovanMediaModel, userModel: UserModel, apiDelegate: ModelDelegate.LoginApiDelegate) {
        val info = HashMap<String, String>()
        info["token"] = ServiceHelper.instance!!.show()
        // The !! throws before any request is made when the token is null.
        info["user_token"] = userModel.token!!

        val getResponse = ServiceHelper.instance!!.retrofit.create(ServiceHelper.LanvovanMediaService::class.java)
        val call = getResponse.deleteMedia(lanvovanMediaModel.id, info)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                apiDelegate.onLoginFailed()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    var responseStr: String? = null
                    try {
                        responseStr = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Any readable body counts as success, and its contents are not checked. A
                    // non-2xx reply has a null body, so the !! above throws and the outer catch
                    // reports failure. An IOException leaves responseStr null, which also reports
                    // failure.
                    if (responseStr != null){
                        apiDelegate.onLoginSuccess()
                    }else{
                        apiDelegate.onLoginFailed()
                    }
                }catch (ex : Exception){
                    ex.printStackTrace()
                    apiDelegate.onLoginFailed()
                }
            }

        })
    }

    companion object {
        @Volatile
        private var sharedInstance: GetMediaList? = null
        val instance : GetMediaList?
            get() {
                if (sharedInstance == null) {
                    synchronized(GetMediaList::class.java) {
                        if (sharedInstance == null) sharedInstance = GetMediaList()
                    }
                }
                return sharedInstance
            }
    }

    /**
     * Shared by every request path here and by LoadLanvovanMediaByCategoryCallback. body() is null
     * for non-2xx replies, so the !! throws and is caught, which reports errorRetryMessage. The
     * body string can be read only once.
     */
    internal fun onResponseBody(response: Response<ResponseBody>, delegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>) {
        try {
            var responseStr: String? = null
            try {
                // An IOException while reading leaves responseStr null, which reports
                // errorRetryMessage through the else branch below.
                responseStr = response.body()!!.string()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (responseStr != null) {
                parseData(responseStr,delegate)
            } else {
                delegate.onError(Const.instance!!.errorRetryMessage)
            }
        }catch (ex : Exception) {
            ex.printStackTrace()
            delegate.onError(Const.instance!!.errorRetryMessage)
        }
    }

    /**
     * Sends the page request through retrofitV2. Except for homeCategoryId, the where filter
     * requires the category, status "1" and scheduled "0". For category 4 that is
     * [{"key":"categories","condition":"=","value":"4"},{"key":"status","condition":"=","value":"1"},{"key":"scheduled","condition":"=","value":"0"}].
     */
    fun loadMediaPage(orderBy: String, limit: Int, category: Int, page: Int, isRandom: Boolean, day: Int, apiDelegate: ModelDelegate.ApiDelegate<LanvovanMediaModel>) {

        val info = HashMap<String, String>()
        info["limit"] = limit.toString()
        info["page"] = page.toString()
        info["order_by"] = orderBy
        info["with"] = "users"
        info["comments_app"] = "true"

        // Home feed requests carry no where filter at all, so they are not limited by category,
        // status or scheduled.
        if (category != Const.instance!!.homeCategoryId) {
            val whereArrayMain = JSONArray()
            val whereObject = JSONObject()
            whereObject.put("key", "categories")
            whereObject.put("condition", "=")
            whereObject.put("value", category.toString())
            whereArrayMain.put(whereObject)

            val whereObjectStatus = JSONObject()
            whereObjectStatus.put("key", "status")
            whereObjectStatus.put("condition", "=")
            whereObjectStatus.put("value", "1")
            whereArrayMain.put(whereObjectStatus)

            val whereObjectScheduled = JSONObject()
            whereObjectScheduled.put("key", "scheduled")
            whereObjectScheduled.put("condition", "=")
            whereObjectScheduled.put("value", "0")
            whereArrayMain.put(whereObjectScheduled)

            val whereQuery = whereArrayMain.toString()
            info["where"] = whereQuery
        }

        info["token"] = ServiceHelper.instance!!.show()
        // isRandom is set only for the home feed's page 2, which is ordered by likes.
        if (isRandom) {
            info["day"] = day.toString()
        }
        // This uses retrofitV2, while loadUserMedia and deleteMedia use retrofit.
        val getResponse = ServiceHelper.instance!!.retrofitV2.create(ServiceHelper.LanvovanMediaService::class.java)
        val call = getResponse.createMedia(info)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                apiDelegate.onError(Const.instance!!.errorRetryMessage)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                onResponseBody(response, apiDelegate)
            }
        })
    }


}
