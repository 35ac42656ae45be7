/*
 * Wraps one private SharedPreferences file in a lazily created singleton, with string fields
 * naming the keys it stores. initPreferences must run before any put or get, since it fetches the
 * store from the application and creates the single editor that every put reuses. Each put commits
 * at once, and reads return false or 0 when a key is absent.
 */
package app.hashtag.utils

import android.content.Context
import android.content.SharedPreferences
import com.lanvovan.ApplicationClass

class MyPrefrance {

    private var preferences: SharedPreferences? = null
    /**
     * Made once in initPreferences and shared by all puts; because each put commits right away, no
     * change stays pending between calls.
     */
    private var editor: SharedPreferences.Editor? = null
    private val prefName = "LanvovanPref"

    val autoPlayGif = "auto_play_gif"
    val autoPlayVideo = "auto_play_video"
    //rating
    val rateDialogCount = "rate_dialog_count"
    val rateAppOpenCount = "rate_app_open_count"
    val rateIsNaverAsk = "rate_is_naver_ask"
    //share
    val shareDialogCount = "share_dialog_count"
    val shareDownloadCount = "share_download_count"
    val shareIsNaverAsk = "share_is_naver_ask"
    //update
    val updateDialogCount = "update_dialog_count"
    val updateIsNaverAsk = "update_is_naver_ask"
    val updateShowTime = "update_show_time"
    val updateLastApiVersion = "update_last_api_version"

    companion object {
        @Volatile
        private var shared: MyPrefrance? = null
        val instance get() = myPreference!!
        @JvmName("instanceOf") fun getInstance() = myPreference!!
        val myPreference: MyPrefrance?
            get() {
                // The first access creates the instance, and later accesses return that same
                // object.
                if (shared == null) {
                    synchronized(MyPrefrance::class.java) {
                        shared = MyPrefrance()
                    }
                }
                return shared
            }
    }

    fun putInt(key: String, value: Int) {
        editor!!.putInt(key, value)
        commit()
    }

    fun putLong(key: String, value: Long) {
        editor!!.putLong(key, value)
        commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        editor!!.putBoolean(key, value)
        commit()
    }

    fun getBoolean(key: String): Boolean {
        return preferences!!.getBoolean(key, false)
    }

    fun getInt(key: String): Int {
        return preferences!!.getInt(key, 0)
    }

    fun getLong(key: String): Long {
        return preferences!!.getLong(key, 0)
    }

    fun initPreferences() {
        preferences =
            ApplicationClass.getInstance()!!.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        editor = preferences!!.edit()
    }

    fun commit() {
        // commit writes synchronously and returns whether it succeeded, and that result is not
        // passed on to callers here.
        editor!!.commit()
    }

}
