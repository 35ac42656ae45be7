/*
 * Updates a user's profile on the server and stores the returned user locally. updateUser sends a
 * multipart upload when an existing image file is given and a plain form request otherwise. Both
 * carry the session token and any non-empty name and bio. The response's data object is mapped
 * into a UserModel and written with DatabaseHandler before the LoginApiDelegate hears
 * onLoginSuccess, and any other outcome calls onLoginFailed.
 */
package com.lanvovan.modelList

import android.content.Context
import android.util.Log
import app.renlevo.newvidlyKotlin.CustomRetrofitClasses.ProgressRequestBody
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.model.UserModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException

class UserDataList {

    /**
     * Wraps a plain string as a request body with the multipart/form-data media type, so it can be
     * sent as one text field of the multipart upload.
     */
    private fun createPartBody(partString: String): RequestBody {
        val resource = RequestBody.create(MultipartBody.FORM, partString)
        return resource
    }

    private fun createTextBody(string: String): RequestBody {
        return createPartBody(string)
    }

    fun updateUser(
        id: Int,
        imagefile: File?,
        remove: Boolean,
        name: String?,
        bio: String?,
        context: Context,
        apiDelegate: ModelDelegate.LoginApiDelegate
    ) {
        val current: Call<ResponseBody>
        val mApiService = ServiceHelper?.getInstance()!!.retrofit.create(
            ServiceHelper.UserService::class.java
        )
        // A file that is given but does not exist falls to the form branch, as if no image had
        // been chosen.
        if (imagefile != null && imagefile.exists()) {
            // Upload progress is only logged and is not reported to the caller.
            val fileBody = ProgressRequestBody(
                imagefile,
                "image/*",
                object : ProgressRequestBody.UploadCallbacks {
                    override fun updateProgress(percentage: Int) {
                        Log.e("percentage : ", percentage.toString())
                    }
                }
            )
            // The file goes under the field name avatar[], with the file's own name as the upload
            // name.
            val filePart = MultipartBody.Part.createFormData(
                "avatar[]",
                imagefile.name,
                fileBody
            )
            val paramMapDetails = HashMap<String, RequestBody>()
            paramMapDetails["token"] = createTextBody(ServiceHelper?.getInstance()!!.show())
            if (name != null && name.isNotEmpty()) paramMapDetails["name"] = createTextBody(
                name
            )
            if (bio != null && bio.isNotEmpty()) paramMapDetails["bio"] = createTextBody(
                bio
            )
            // remove is not read in this branch, so only the form request can send remove_avatar.
            current = mApiService.uploadUserAvatar(
                id,
                filePart,
                paramMapDetails
            )
        } else {
            val paramMapDetails = HashMap<String, String>()
            paramMapDetails["token"] = ServiceHelper?.getInstance()!!.show()
            // An empty name or bio is left out rather than sent blank. The multipart branch does
            // the same.
            if (name != null && name.isNotEmpty()) paramMapDetails["name"] = name
            if (bio != null && bio.isNotEmpty()) paramMapDetails["bio"] = bio
            if (remove) {
                paramMapDetails["remove_avatar"] = "yes"
            }
            current = mApiService.updateUser(id, paramMapDetails)
        }
        current.enqueue(object : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {
                try {
                    var strresponse = ""
                    try {
                        strresponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Success requires a "data" object. An empty body makes JSONObject("") throw,
                    // which ends in onLoginFailed.
                    val jsonObject =
                        JSONObject(strresponse).optJSONObject("data")
                    if (jsonObject != null) {
                        val mmUserModel = UserModel()
                        mmUserModel.userId = jsonObject.optInt("id")
                        mmUserModel.name = jsonObject.optString("name")
                        mmUserModel.socialId = jsonObject.optString("social_id")
                        mmUserModel.bio = jsonObject.optString("bio")
                        mmUserModel.email = jsonObject.optString("email")
                        mmUserModel.token = jsonObject.optString("token")
                        // A missing or JSON-null avatar sets both avatar fields to empty strings.
                        // An avatar that is present but not an object makes optJSONObject return
                        // null, so the next line throws and the call ends in onLoginFailed.
                        if (jsonObject.has("avatar") && !jsonObject.isNull(
                                "avatar"
                            )
                        ) {
                            val avatarObject =
                                jsonObject.optJSONObject("avatar")
                            mmUserModel.avatarFolder = avatarObject.optString("folder_path")
                            mmUserModel.avatarName = avatarObject.optString("name")
                        } else {
                            mmUserModel.avatarFolder = ""
                            mmUserModel.avatarName = ""
                        }
                        // The parsed user is written to the local database with signedInUserType
                        // before onLoginSuccess is called.
                        val db = DatabaseHandler(context)
                        db.insertUser(
                            mmUserModel,
                            Const?.getInstance()!!.signedInUserType
                        )
                        apiDelegate?.onLoginSuccess()
                    } else {
                        apiDelegate?.onLoginFailed()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    apiDelegate?.onLoginFailed()
                }
                // This is logged after either outcome of onResponse, but never after onFailure.
                Log.e("onFinish", "onFinish")
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                apiDelegate?.onLoginFailed()
            }
        })
    }

    /**
     * Uses the same double-checked lazy creation as the other lists. This class exposes only the
     * nullable orCreateInstance getter, with no instance shortcut.
     */
    companion object {
        @Volatile
        private var INSTANCE: UserDataList? = null

        /*
         *Return the shared instance, creating it on first use.
         */
        val orCreateInstance: UserDataList?
            get() {
                if (INSTANCE == null) {
                    synchronized(UserDataList::class.java) {
                        if (INSTANCE == null) INSTANCE = UserDataList()
                    }
                }
                return INSTANCE
            }
    }
}
