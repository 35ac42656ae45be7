/*
 * Retrofit callback that reports failures as errorRetryMessage and passes replies to
 * GetMediaList.onResponseBody, using the list and delegate set on it.
 */
package com.lanvovan.modelList

import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadLanvovanMediaByCategoryCallback : Callback<ResponseBody> {
    /**
     * Both fields must be assigned before a callback runs, because reading an unset lateinit
     * property throws.
     */
    lateinit var mediaList : GetMediaList
    lateinit var delegate :ModelDelegate.ApiDelegate<LanvovanMediaModel>

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        delegate.onError(Const.instance!!.errorRetryMessage)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        mediaList.onResponseBody(response, delegate)
    }

}
