/*
 * Registers a single Application object that the companion exposes through getInstance and
 * appContext, then sets up app-wide libraries and preferences at process start. On each start
 * onCreate adds one to a stored open counter and then calls sendInstall. sendInstall posts an
 * asynchronous install request carrying a token, a device identifier and a version string. Only a
 * response whose JSON has status true stores the INSTALL flag, and once that flag is stored true
 * later starts skip the request. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.lanvovan

import android.app.Application
import android.content.Context
import android.os.StrictMode
import android.util.Log
import androidx.multidex.MultiDex
import app.hashtag.utils.MyPrefrance
import cn.jzvd.Jzvd
import com.downloader.PRDownloader
import com.gw.swipeback.tools.WxSwipeBackActivityManager
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.AndroidDeviceIdentifier
import com.lanvovan.utils.JZExoPlayer
import com.lanvovan.utils.NetworkConnectivity
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class ApplicationClass : Application() {
    /**
     * Assigned in the constructor, so getInstance returns this object from construction onward,
     * before attachBaseContext or onCreate have run.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        PRDownloader.initialize(this)
        Jzvd.setMediaInterface(JZExoPlayer())
        registerActivityLifecycleCallbacks(WxSwipeBackActivityManager.getInstance())
        // Preferences are initialised before the counter is read; each process start adds one, so
        // a stored 3 becomes 4.
        MyPrefrance.getInstance()!!.initPreferences()
        MyPrefrance.getInstance()!!.putInt(
            MyPrefrance.getInstance()!!.rateAppOpenCount,
            MyPrefrance.getInstance()!!.getInt(MyPrefrance.getInstance()!!.rateAppOpenCount) + 1
        )
        sendInstall()
    }

    private fun sendInstall() {
        try {
            // With no network the method returns without a request, leaving INSTALL unset so a
            // later start tries again.
            if (!NetworkConnectivity.isNetworkAvailable()) {

                return
            }
            val prefrance = MyPrefrance.getInstance()!!
            prefrance.initPreferences()
            if (!prefrance
                    .getBoolean("INSTALL")
            ) {
                val api = ServiceHelper.instance!!.retrofit.create(ServiceHelper.InstallApi::class.java)
                val map = HashMap<String, String>()
                map["token"] = ServiceHelper.instance!!.show()
                map["unique_token"] =
                    AndroidDeviceIdentifier.getDeviceId(this)
                map["version"] = "1.0.4"

                // only the keys are logged, the token values stay out of the log
                Log.e("result : ", "HXHH" + map.keys.toString())
                api.installApp(map).enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        try {

                            // A body that is not a JSON object with a boolean status throws here,
                            // and the catch below leaves INSTALL unset so the next start retries.
                            val result = response.body()?.string()
                            val json = JSONObject(result)
                            if (json.getBoolean("status")) {
                                prefrance
                                    .putBoolean("INSTALL", true)
                                Log.e("result : ", "json ++ " + json.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Logged for every response that reaches onResponse, including one whose
                        // status is false.
                        Log.e("result : ", "Success")
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e("result : ", "FAILED")
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        private var instance: ApplicationClass? = null
        val appContext: Context?
            get() = getInstance()
        /**
         * The lock guards only this read of the instance field.
         */
        @Synchronized
        fun getInstance(): ApplicationClass? {
            return instance
        }
    }
}
