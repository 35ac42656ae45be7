/*
 * Shows a legal or policy page fetched from the backend in a WebView. The page key and title come
 * from intent extras. Without extras, the key defaults to the privacy policy and the layout's own
 * title stays. onCreate starts the fetch at once. The callback either loads the returned HTML or
 * shows the retry toast and closes the screen.
 */
package com.lanvovan

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils
import kotlinx.android.synthetic.main.activity_privacypolicy.*
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * This key is sent as the page argument of fetchPage, and the extra replaces it whenever
     * extras exist.
     */
    private var pageName: String = "privacy-policy"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacypolicy)

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // If extras exist but lack this key, getString returns null, and assigning that to the
            // non-null String field throws at runtime.
            pageName = extras.getString(Const.getInstance()!!.extraPageValue)
            txtTitle.text = extras.getString(Const.getInstance()!!.extraTitle)
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        // The toolbar title is cleared so that only txtTitle shows the heading.
        actionBar?.setTitle("")

        val homeBar = supportActionBar
        homeBar?.setDisplayHomeAsUpEnabled(true)

        // The spinner stays visible until one of the callback branches hides it.
        progressBar.visibility = View.VISIBLE
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()

        val apiInterface = ServiceHelper.getInstance()!!.retrofit.create(ServiceHelper.ExtraOtherService::class.java)
        apiInterface.fetchPage(pageName, params).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                Utils.getInstance()!!.showToast(this@PrivacyPolicyActivity, Const.getInstance()!!.errorRetryMessage)
                finish()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                var strResponse: String? = ""

                try {
                    // A read error leaves strResponse as an empty string, not null. The null check
                    // below then passes, and JSONObject throws into the outer catch; a null body
                    // also throws there.
                    try {
                        strResponse = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    if (strResponse != null) {
                        val resObj = JSONObject(strResponse)

                        // getBoolean throws when status is missing or not a boolean, which also
                        // ends in the outer catch and closes the screen.
                        if (resObj.getBoolean("status")) {
                            val dataOB = resObj.optJSONObject("data")
                            // If status is true but data is absent, nothing happens: the spinner
                            // keeps showing and the screen stays open.
                            if (dataOB != null) {
                                val content = dataOB.optString("content")

                                val webView = findViewById<WebView>(R.id.webview)
                                // The content field is treated as the page's HTML and rendered
                                // directly, with no base URL.
                                webView.loadData(content, "text/html", "UTF-8")
                                val webSettings = webView.settings
                                webSettings.javaScriptEnabled = true

                                progressBar.visibility = View.GONE
                            }
                        } else {
                            // Failure paths hide the spinner, show the retry toast and finish, so
                            // a failed fetch doesn't leave an empty page open.
                            progressBar.visibility = View.GONE
                            Utils.getInstance()!!.showToast(this@PrivacyPolicyActivity, Const.getInstance()!!.errorRetryMessage)
                            finish()
                        }

                    } else {
                        progressBar.visibility = View.GONE
                        Utils.getInstance()!!.showToast(this@PrivacyPolicyActivity, Const.getInstance()!!.errorRetryMessage)
                        finish()
                    }
                } catch (e: Exception) {
                    progressBar.visibility = View.GONE
                    Utils.getInstance()!!.showToast(this@PrivacyPolicyActivity, Const.getInstance()!!.errorRetryMessage)
                    finish()
                }

            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow enabled in onCreate behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
