/*
 * Sends media-related requests to the server through Retrofit services built from the shared
 * ServiceHelper: reporting a media item, recording like, dislike, download or view actions, and
 * loading the list of report reasons. Every request carries the token from ServiceHelper's show()
 * and is enqueued, so results arrive later on callbacks rather than as return values. Reporting
 * and config loading answer through a LoginApiDelegate with onLoginSuccess or onLoginFailed, while
 * the action call only logs its outcome. Config loading stores the parsed report reasons in
 * AppDataHandler's reports before it signals success. One instance is shared through the
 * companion's lazily created singleton.
 */
package com.lanvovan.modelList

import android.util.Log
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.ReportModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class ExtraApiList {

    /**
     * Posts a report against media id, with reportId sent as main_id and the user's message as
     * message. The response body is only checked to be a JSON object, and no field of it is read.
     */
    fun reportMediaApi(
        id: Int,
        reportId: Int,
        message: String,
        apiDelegate: ModelDelegate.LoginApiDelegate
    ) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper?.getInstance()!!.show()
        params["main_id"] = reportId.toString()
        params["message"] = message
        ServiceHelper?.getInstance()!!.retrofit.create(ServiceHelper.ExtraOtherService::class.java)
            .reportMedia(id, params)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Starts empty, so a body that fails to read gives JSONObject("") and throws.
                    // The outer catch then routes it to onLoginFailed.
                    var resData = ""
                    try {
                        try {
                            // Retrofit leaves body() null for non-2xx statuses, so !! throws here.
                            // That is not an IOException, so it skips the inner catch and lands in
                            // the outer one, which calls onLoginFailed.
                            resData = response.body()!!.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // Only a body that parses as a JSON object reaches onLoginSuccess. Read
                        // errors, parse errors, null bodies and transport failures all end in
                        // onLoginFailed.
                        if (resData != null) {
                            val jsonObject = JSONObject(resData)
                            try {
                                // If onLoginSuccess itself throws, the catch below then calls
                                // onLoginFailed on the same delegate.
                                apiDelegate?.onLoginSuccess()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                apiDelegate?.onLoginFailed()
                            }
                        } else {
                            apiDelegate?.onLoginFailed()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        apiDelegate?.onLoginFailed()
                    }
                }

                // Network errors and cancellation arrive here. t is not passed on, so the delegate
                // cannot tell them apart from an unreadable or non-JSON body.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    apiDelegate?.onLoginFailed()
                }
            })
    }

    /**
     * Records one user action on a media item. type is compared with Const's likeRequest,
     * dislikeRequest and downloadRequest in that order, and any other value is sent as a view. The
     * caller is never told the outcome.
     */
    fun callExtraApi(mediaModel: LanvovanMediaModel, type: Int) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper?.getInstance()!!.show()
        val mediaService = ServiceHelper?.getInstance()!!.retrofit.create(
            ServiceHelper.ExtraApiForMedia::class.java
        )
        val apiCall: Call<ResponseBody>
        if (type == Const?.getInstance()!!.likeRequest) { //like
            apiCall = mediaService
                .likeMedia(mediaModel.id, params)
        } else if (type == Const?.getInstance()!!
                .dislikeRequest
        ) { //dislike
            apiCall = mediaService
                .dislikeMedia(mediaModel.id, params)
        } else if (type == Const?.getInstance()!!
                .downloadRequest
        ) { //download
            var thumb = ""
            // Only the first mediaTypes entry decides the kind. Equal to imageMediaType sends "image", and
            // anything else, including null, sends "video".
            if (mediaModel.mediaTypes[0] as Int? == Const?.getInstance()!!.imageMediaType) {
                thumb = "image"
            } else {
                thumb = "video"
            }
            apiCall = mediaService
                .downloadMedia(mediaModel.id, thumb, params)
        } else { //view
            apiCall = mediaService
                .viewMedia(mediaModel.id, params)
        }
        // Both callbacks only log. A server error status still lands in onResponse and logs Done,
        // because the status code is never checked.
        apiCall.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                Log.e("result : ", "Done")
                return
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.e("result : ", "FAILED")
                return
            }
        })
    }

    /**
     * Fetches server configuration and keeps only its reports array, turned into ReportModel
     * entries.
     */
    fun callConfigApi(apiDelegate: ModelDelegate.LoginApiDelegate) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper?.getInstance()!!.show()
        ServiceHelper?.getInstance()!!.retrofit.create(ServiceHelper.ExtraOtherService::class.java)
            .fetchConfig(params).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // As in reportMediaApi, a body that cannot be read leaves this empty, and
                    // JSONObject("") then throws into the outer catch.
                    var resData = ""
                    try {
                        try {
                            resData = response.body()!!.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (resData != null) {
                            val jsonObject = JSONObject(resData)
                            try {
                                // A missing, non-array or empty "reports" value leaves the stored
                                // list unchanged and reports onLoginFailed.
                                val dataArray = jsonObject.optJSONArray("reports")
                                if (dataArray != null && dataArray.length() > 0) {
                                    val reportModelList = ArrayList<ReportModel>()
                                    for (i in 0 until dataArray.length()) {
                                        val reportModel =
                                            ReportModel()
                                        // Each entry maps "id" to reportType and "name" to reason.
                                        // Missing keys become 0 and "". An element that is not an
                                        // object throws, and the whole response then reports
                                        // onLoginFailed.
                                        reportModel.reportType =
                                            dataArray.optJSONObject(i).optInt("id")
                                        reportModel.reason =
                                            dataArray.optJSONObject(i).optString("name")
                                        reportModelList.add(reportModel)
                                    }
                                    if (reportModelList.size > 0) {
                                        // A fresh copy is stored, and only when at least one entry
                                        // was read. onLoginSuccess is then the one signal that the
                                        // list was replaced.
                                        AppDataHandler?.getInstance()!!
                                            .reports = ArrayList(reportModelList)
                                        apiDelegate?.onLoginSuccess()
                                        // The return stops control from falling through to the
                                        // onLoginFailed call below.
                                        return
                                    }
                                }
                                apiDelegate?.onLoginFailed()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                apiDelegate?.onLoginFailed()
                            }
                        } else {
                            apiDelegate?.onLoginFailed()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        apiDelegate?.onLoginFailed()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    apiDelegate?.onLoginFailed()
                }
            })
    }

    /**
     * Holds the shared instance. instance and getInstance() both go through orCreateInstance and
     * unwrap it with !!, and that getter sets INSTANCE before it returns.
     */
    companion object {
        @Volatile
        private var INSTANCE: ExtraApiList? = null
        val instance get() = orCreateInstance!!
        /**
         * The property instance already yields a JVM method named getInstance, so this function is
         * renamed instanceOf for Java to avoid a clashing signature. Kotlin callers still write
         * getInstance().
         */
        @JvmName("instanceOf") fun getInstance() = orCreateInstance!!

        /*
         *Return the shared instance, creating it on first use.
         */
        val orCreateInstance: ExtraApiList?
            get() {
                // Double-checked locking. The outer check skips the lock once an instance exists,
                // and the inner check stops two threads that both saw null from creating two
                // instances. @Volatile makes the write visible to other threads.
                if (INSTANCE == null) {
                    synchronized(ExtraApiList::class.java) {
                        if (INSTANCE == null) INSTANCE = ExtraApiList()
                    }
                }
                return INSTANCE
            }
    }
}
