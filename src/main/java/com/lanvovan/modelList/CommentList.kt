/*
 * Wraps a remote comment service through Retrofit and reports results to ModelDelegate listeners.
 * Each public method builds a string parameter map that includes the shared token from
 * ServiceHelper, creates a CommentService call and enqueues it, so the caller gets no return value
 * and learns the outcome only through the callback. Read calls turn JSON bodies into CommentModel,
 * ReplyModel and UserModel objects through parseComment and parseUser. Write calls such as
 * postComment and postReply overwrite fields of the model passed in with the server's values. No
 * error reaches the caller as an exception: each failure becomes onError, using a Const message or
 * the server's own text, or onLoginFailed.
 */
package com.lanvovan.modelList

import com.lanvovan.model.CommentModel
import com.lanvovan.model.ReplyModel
import com.lanvovan.model.UserModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import java.io.IOException
import kotlin.jvm.Volatile
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentList {
    companion object {
        /**
         * Volatile so that a thread passing the unlocked null check sees a fully built instance
         * published by another thread.
         */
        @Volatile
        private var shared: CommentList? = null
        /**
         * The non-null assertion holds because getOrCreateInstance assigns shared before it
         * returns.
         */
        val instance get() = getOrCreateInstance()!!
        @JvmName("instanceOf") fun getInstance() = getOrCreateInstance()!!

        /**
         * Double-checked locking: the outer check skips the lock once an instance exists, and the
         * inner check stops two threads that both saw null from creating two instances.
         */
        fun getOrCreateInstance(): CommentList? {
            if (shared == null) {
                synchronized(CommentList::class.java) {
                    if (shared == null) shared = CommentList()
                }
            }
            return shared
        }
    }

    /**
     * Reports the whole parsed list once through onSuccess, always with index 0, or reports one
     * onError. For example, a body with a data array of two objects gives a list of two comments,
     * while an empty array or a missing data key gives noDataMessage.
     */
    fun loadComments(postId : Int,pageIndex: Int, apiDelegate: ModelDelegate.ApiDelegate<CommentModel>) {
        val params = HashMap<String, String>()
        params["limit"] = "50000"
        params["token"] = ServiceHelper.getInstance()!!.show()
        // Asks for child replies inline, which parseComment reads from the child key.
        params["with_child"] = "yes"

        val commentCall = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).addMediaComment(postId, params)
        commentCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                var sresponse: String? = ""
                try {
                    try {
                        // string() consumes the body, so it can be read only once. A null body
                        // makes the assertion throw, and the outer catch handles that.
                        sresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    if (sresponse != null) {
                        // If reading failed, sresponse is still the empty string, which JSONObject
                        // rejects, so the outer catch reports noDataMessage.
                        val responseObj = JSONObject(sresponse)
                        if (responseObj.has("data")) {
                            val datas: ArrayList<CommentModel> = java.util.ArrayList()
                            val jsonArray = responseObj.optJSONArray("data")
                            if (jsonArray != null) {
                                for (i in 0 until jsonArray.length()) {
                                    val commentObj = jsonArray.optJSONObject(i)
                                    // Entries that are not JSON objects are skipped rather than
                                    // failing the whole list.
                                    if (commentObj != null) {
                                        datas.add(parseComment(commentObj))
                                    }
                                }
                            }
                            // An empty result is reported as an error, not as an empty success.
                            if (datas.size > 0) {
                                apiDelegate.onSuccess(datas, 0)
                            } else {
                                apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                            }
                        } else {
                            apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                        }
                    } else {
                        apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
            }
        })
    }

    /**
     * Fetches one comment and passes it to onSuccess. Unlike loadComments, a parse exception here
     * is reported as errorRetryMessage.
     */
    fun loadComment(postId: Int, commentId : Int, apiDelegate: ModelDelegate.ApiSingleDelegate<CommentModel>) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()

        val commentCall = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).postReplyToComment(postId, commentId, params)
        commentCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                var sresponse = ""
                try {
                    try {
                        sresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // An empty string left by a failed read makes JSONObject throw, which ends in
                    // errorRetryMessage.
                    val responseObj = JSONObject(sresponse)
                    // A false status ends here: "comment not found" is passed on as it is, any
                    // other message as noDataMessage.
                    if (responseObj.has("status") && !responseObj.optBoolean("status")) {
                        if (responseObj.has("message") && responseObj.optString("message") == "comment not found") {
                            apiDelegate.onError("comment not found")
                        } else apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                        return
                    }
                    // optJSONObject gives null when data is missing or is not an object, for
                    // example "data": null, and that path reports noDataMessage.
                    val commentObj = responseObj.optJSONObject("data")
                    if (commentObj != null) {
                        apiDelegate.onSuccess(parseComment(commentObj))
                    } else {
                        apiDelegate.onError(Const.getInstance()!!.noDataMessage)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
            }
        })
    }

    /**
     * Sends the user's own token alongside the shared token, and reports the result through the
     * LoginApiDelegate pair of callbacks.
     */
    fun deleteComment(postId: Int, commentId : Int,userToken:String, apiDelegate: ModelDelegate.LoginApiDelegate) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()
        params["user_token"] = userToken

        val commentCall = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).deleteComment(postId, commentId,params)
        commentCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Starts as null, and string() does not return null, so sresponse stays null only
                // when reading throws an IOException.
                var sresponse: String? = null
                try {
                    try {
                        sresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Success means only that a body was read. Its content is not inspected. As
                    // in GetMediaList.deleteMedia, onLoginSuccess reports the deletion done.
                    if (sresponse != null) {
                        apiDelegate.onLoginSuccess()
                    } else {
                        apiDelegate.onLoginFailed()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onLoginFailed()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onLoginFailed()
            }
        })
    }

    /**
     * The assertions on text and user.token run synchronously on the caller's thread, so a model
     * missing either throws there before any request is made.
     */
    fun postComment(commentModel: CommentModel, apiDelegate: ModelDelegate.ApiSingleDelegate<CommentModel>) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()
        params["comment"] = commentModel.text!!
        params["user_token"] = commentModel.user!!.token!!

        // The post id travels in mediaId and the user token in user.token, the same fields
        // parseComment and parseUser fill from main_id and token.
        val commentCall = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).addComment(commentModel.mediaId, params)
        commentCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                var sresponse = ""
                try {
                    try {
                        sresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The created comment is read from the comment key of the response, not from
                    // data as in the load methods.
                    val responseObj = JSONObject(sresponse).optJSONObject("comment")
                    // The caller's model is changed in place and then handed back to onSuccess as
                    // that same object. A missing key becomes 0 or an empty string through the opt
                    // getters.
                    commentModel.isPending = false
                    commentModel.mediaId = responseObj.optInt("main_id")
                    commentModel.id = responseObj.optInt("id")
                    commentModel.text = responseObj.optString("comment")
                    apiDelegate.onSuccess(commentModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
            }
        })
    }

    /**
     * Requires content, user and user.token to be non-null. Because user is also asserted again at
     * 221, a reply without a user can never reach the request.
     */
    fun postReply(replyModel: ReplyModel, apiDelegate: ModelDelegate.ApiSingleDelegate<ReplyModel>) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()
        params["comment"] = replyModel.content!!
        params["user_token"] = replyModel.user!!.token!!

        // mediaId carries main_id and commentId carries parent_id, matching how parseComment
        // fills replies.
        val commentCall = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).replyToCommentById(replyModel.mediaId,replyModel.commentId, params)
        commentCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                var sresponse = ""
                try {
                    try {
                        sresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // If comment is absent, responseObj is null, and the first field read below
                    // throws into the catch, which reports errorRetryMessage.
                    val responseObj = JSONObject(sresponse).optJSONObject("comment")
                    replyModel.isPending = false
                    replyModel.replyId = responseObj.optInt("id")
                    replyModel.content = responseObj.optString("comment")
                    replyModel.mediaId = responseObj.optInt("main_id")
                    // Writes the server's user id into the existing user object rather than
                    // replacing the user.
                    replyModel.user!!.userId = responseObj.optInt("user_id")
                    replyModel.commentId = responseObj.optInt("parent_id")
                    apiDelegate.onSuccess(replyModel)
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onError(Const.getInstance()!!.errorRetryMessage)
            }
        })
    }

    /**
     * Reads the nested users object inside the given comment or reply object, not the object
     * itself. If users is absent, dataObj is null and the read below throws, so callers must
     * catch.
     */
    private fun parseUser(userObj: JSONObject): UserModel {
        val userModel = UserModel()
        val dataObj = userObj.optJSONObject("users")
        userModel.userId = dataObj.optInt("id")
        userModel.name = dataObj.optString("name")
        userModel.bio = dataObj.optString("bio")
        userModel.token = dataObj.optString("token")

        // An avatar sets both avatarFolder and avatarName. Without one, both keep the values
        // UserModel gives them.
        if (dataObj.has("avatar")) {
            val avatarObj = dataObj.optJSONObject("avatar")
            userModel.avatarFolder = avatarObj.optString("folder_path")
            userModel.avatarName = avatarObj.optString("name")
        }

        return userModel
    }

    /**
     * The field mapping here must stay in step with postComment, which sends mediaId as the post
     * id and reads main_id and id back into mediaId and id.
     */
    private fun parseComment(commentObj: JSONObject): CommentModel {
        // Missing numeric keys become 0 and missing string keys become an empty string through the
        // opt getters, so a sparse object still yields a model.
        val commentModel = CommentModel()
        commentModel.id = commentObj.optInt("id")
        commentModel.mediaId = commentObj.optInt("main_id")
        commentModel.text = commentObj.optString("comment")
        commentModel.replyCount = commentObj.optInt("child_count")
        commentModel.createdAt = commentObj.optString("created_at")

        // If parsing the user fails, only the user is lost. The comment keeps its other fields and
        // its user keeps the CommentModel default.
        if (commentObj.has("users")) {
            try {
                commentModel.user = parseUser(commentObj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The isNull check skips "child": null, which has() alone would let through.
        if (commentObj.has("child") && !commentObj.isNull("child")) {
            try {
                val repliesArray = commentObj.optJSONArray("child")
                // replies is assigned only after the loop ends, so one bad reply, such as one
                // without users, discards the whole list and leaves the CommentModel default in
                // place.
                val replies = ArrayList<ReplyModel>()
                for (i in 0 until repliesArray.length()) {
                    val replyModel = ReplyModel()
                    replyModel.replyId = repliesArray.optJSONObject(i).optInt("id")
                    replyModel.commentId = repliesArray.optJSONObject(i).optInt("parent_id")
                    replyModel.mediaId = repliesArray.optJSONObject(i).optInt("main_id")
                    replyModel.content = repliesArray.optJSONObject(i).optString("comment")
                    replyModel.user = parseUser(repliesArray.optJSONObject(i))
                    replyModel.createdAt = repliesArray.optJSONObject(i).optString("created_at")
                    replies.add(replyModel)
                }
                commentModel.replies = replies
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return commentModel
    }

    /**
     * The comment id and user id go into the service call, while the new text and the user token
     * travel in the parameter map.
     */
    fun editComment(comment: String, userToken: String, commentId: Int, userId: Int, apiDelegate: ModelDelegate.LoginApiDelegate) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()
        params["comment"] = comment
        params["user_token"] = userToken

        val call = ServiceHelper.getInstance()!!.retrofitV2.create(ServiceHelper.CommentService::class.java).editComment(commentId, userId, params)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                try {
                    try {
                        // The body is read only to consume it, and its content is never checked.
                        response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Reached even after an IOException, because the inner catch swallows it. Only
                    // a null body, which throws an NPE, leads to onLoginFailed; onLoginSuccess
                    // reports the edit done, as deleteComment does.
                    apiDelegate.onLoginSuccess()
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate.onLoginFailed()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate.onLoginFailed()
            }
        })
    }
}
