/*
 * Shows the splash layout and opens the dashboard after three seconds of foreground time, while
 * network loads run alongside. The config call starts here, as does the category fetch, which on
 * success fills the shared category list and then requests home media into the shared media list.
 * The timer is posted in onResume and removed in onPause, so leaving the screen stops navigation
 * and returning starts a full new delay. Navigation does not wait for any load, and their errors
 * are ignored.
 */
package com.lanvovan

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.CategoryModel
import com.lanvovan.model.UserModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()
    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        // Finishing after starting the dashboard keeps the splash out of the back stack.
        runnable = Runnable {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }


        loadCategories()
        callReportApi()


    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(runnable, 3000)
    }

    private fun callReportApi() {
        ExtraApiList.instance!!.callConfigApi(object : ModelDelegate.LoginApiDelegate {
            override fun onLoginFailed() {}
            override fun onLoginSuccess() {}
        })
    }

    private fun loadCategories() {
        GetCategoryList.instance!!.fetchCategories(object : ModelDelegate.ApiDelegate<CategoryModel> {
            override fun onSuccess(arrData: ArrayList<CategoryModel>, number: Int) {
                // Clears before adding so a repeated fetch replaces the list rather than appending
                // duplicates. The home media request is chained here so it runs only after
                // categories arrive.
                GetCategoryList.instance!!.getCategories().clear()
                GetCategoryList.instance!!.getCategories().addAll(arrData)
                getHomeListContent()
            }

            override fun onError(ErrorMessage: String) {

            }
        })
    }


    private fun getHomeListContent() {
        // Emptied before the request, so the list stays empty until success and then holds only
        // this response.
        AppDataHandler.instance!!.mediaList.clear()

        val homeListener = object : ModelDelegate.ApiDelegate<LanvovanMediaModel> {
            override fun onSuccess(arrData: ArrayList<LanvovanMediaModel>, number: Int) {
                AppDataHandler.instance!!.mediaList.addAll(arrData)

            }

            override fun onError(ErrorMessage: String) {
            }

        }
        GetMediaList.instance!!.loadMediaList(Const.instance!!.homeCategoryId, 1, this, UserModel(), homeListener)

    }
}
