/*
 * Shows a bottom-anchored, title-less login dialog that signs the user in through Facebook and
 * then through the app's own backend. Tapping the custom Facebook row clicks the SDK login button,
 * and the SDK result comes back through onActivityResult to callbackManager. On success, a Graph
 * "me" request reads the profile and passes it to socialLogin. socialLogin posts the data with
 * Retrofit, stores the returned user in the local database, broadcasts a refresh action and closes
 * the dialog. The policy text carries clickable spans that open PrivacyPolicyActivity with a page
 * key and a title.
 */
package com.lanvovan

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.internal.ImageRequest
import com.facebook.login.LoginResult
import com.lanvovan.model.UserModel
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils
import kotlinx.android.synthetic.main.activity_login_dialog.*
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class LoginDialogActivity : AppCompatActivity() {

    /**
     * Receives the login results that onActivityResult forwards. It is lateinit, so onCreate must
     * assign it before any result can arrive.
     */
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login_dialog)

        // Taps outside the window don't dismiss it; only imgClose or the back button closes it.
        setFinishOnTouchOutside(false)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val width = dm.widthPixels

        val params = window.attributes
        // The window takes the full width but is shorter than the screen by dpToPx(100) and pinned
        // to the bottom, so the transparent background leaves a strip above it.
        params.height = height - Utils.getInstance()!!.dpToPx(100)
        params.width = width
        params.gravity = Gravity.BOTTOM
        params.horizontalMargin = 0f
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window.attributes = params

        callbackManager = CallbackManager.Factory.create()

        // The visible row delegates to login_button, so the SDK's own button starts the login and
        // triggers the callback registered on it.
        clFacebook.setOnClickListener {
            login_button.performClick()
        }

        // The span offsets below are fixed character positions in this exact text. Changing any
        // piece shifts them, so the wrong characters get coloured or linked, and setSpan throws if
        // an end passes the text length.
        var str = "By logging in, your are agreeing"
        str += "\nto "
        str += "Terms "
        str += "& "
        str += "Privacy Policy"

        txtPolicy.setText(str, TextView.BufferType.SPANNABLE)

        // The cast holds because the text was set with BufferType.SPANNABLE.
        val sb = txtPolicy.text as Spannable

        // Offsets cover "Terms " (36..42) and "Privacy Policy" (44..58) in the text above
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#3595ff")), 36, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Each link puts a colour span and a clickable span on the same range. The page key
        // chooses what PrivacyPolicyActivity fetches, and the title fills its header.
        sb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginDialogActivity, PrivacyPolicyActivity::class.java)
                intent.putExtra(Const.getInstance()!!.extraPageValue, "terms-of-use")
                intent.putExtra(Const.getInstance()!!.extraTitle, "Terms of use")
                startActivity(intent)
            }
        }, 36, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        sb.setSpan(ForegroundColorSpan(Color.parseColor("#3595ff")), 44, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginDialogActivity, PrivacyPolicyActivity::class.java)
                intent.putExtra(Const.getInstance()!!.extraPageValue, "privacy-policy")
                intent.putExtra(Const.getInstance()!!.extraTitle, "Privacy Policy")
                startActivity(intent)
            }
        }, 44, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod the ClickableSpans would be drawn but would never receive
        // taps.
        txtPolicy.movementMethod = LinkMovementMethod.getInstance()

        imgClose.setOnClickListener { onBackPressed() }

        callbackManager = CallbackManager.Factory.create()
        // Email is requested so the Graph call can return it. If the user withholds it, optString
        // falls back to an empty string.
        login_button.setReadPermissions(listOf("email", "public_profile"))

        // Callback registration
        login_button.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Runs after the SDK login succeeds: it asks the Graph API for the current user,
                // then hands the email, the joined name, the avatar URL and the token's user id to
                // socialLogin.
                val request: GraphRequest = GraphRequest.newMeRequest(loginResult.accessToken) { obj, response ->
                    try {
                        val email = response.jsonObject.optString("email", "")
                        val firstName = response.jsonObject.optString("first_name", "")
                        val lastName = response.jsonObject.optString("last_name", "")
                        var imageUrl = ""
                        // The 400x400 picture URL is built only when the SDK already holds a
                        // current profile; otherwise imageUrl stays empty.
                        if (Profile.getCurrentProfile() != null) {
                            imageUrl = ImageRequest.getProfilePictureUri(Profile.getCurrentProfile().id, 400, 400).toString()
                        }
                        Log.e("Email : ", email)
                        Log.e("Name : ", "$firstName $lastName")
                        Log.e("profileURL : ", imageUrl)
                        Log.e("UserId : ", loginResult.accessToken.userId)
                        // The name is always joined with one space, so first name "Ana" with no
                        // last name gives "Ana ".
                        socialLogin(email, "$firstName $lastName", imageUrl, loginResult.accessToken.userId)
                    } catch (e: Exception) {
                        // A failed request has no JSON object, which throws here too.
                        Toast.makeText(this@LoginDialogActivity, Const.getInstance()!!.errorRetryMessage, Toast.LENGTH_SHORT).show()
                    }
                }
                val parameters = Bundle()
                // Only these fields are returned by the Graph request.
                parameters.putString("fields", "id,email,first_name,last_name")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Log.e("myFbToken", "onCancel")
            }

            override fun onError(fe: FacebookException) {
                Log.e("exception", fe.message)
            }
        })
    }

    /**
     * Every close path, including onBackPressed, ends here, so each one plays the slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_down)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only SDK request codes are forwarded, so results from other activities never reach the
        // callback manager.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the identity to the backend together with the token from ServiceHelper.show(). email
     * and socialId are force-unwrapped, so a null in either throws before any request is made.
     */
    private fun socialLogin(email: String?, name: String, avatarURl: String, socialId: String?) {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.getInstance()!!.show()
        params["name"] = name
        params["email"] = email!!
        params["social_id"] = socialId!!

        val service: ServiceHelper.UserService = ServiceHelper.getInstance()!!.retrofit.create(ServiceHelper.UserService::class.java)

        service.socialLogin(params).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    // A read error yields empty content, and JSONObject then throws into the outer
                    // catch, which shows the retry toast. A null body throws into the same catch.
                    val content: String = try {
                        response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        ""
                    }


                    // If status is false, the retry toast is shown. If status is true but there is
                    // no data object, the code only logs and the dialog stays open.
                    if (JSONObject(content).optBoolean("status")) {
                        val dataOB = JSONObject(content).optJSONObject("data")

                        if (dataOB != null) {
                            val userModel = UserModel()
                            userModel.userId = dataOB.optInt("id")
                            userModel.name = dataOB.optString("name")
                            userModel.socialId = dataOB.optString("social_id")
                            userModel.bio = dataOB.optString("bio")
                            userModel.email = dataOB.optString("email")
                            userModel.token = dataOB.optString("token")

                            // The avatar may be missing or JSON null. Both cases store empty
                            // folder and name strings instead of leaving the fields unset.
                            if (dataOB.has("avatar") && !dataOB.isNull("avatar")) {
                                val avatarOB = dataOB.optJSONObject("avatar")
                                userModel.avatarFolder = avatarOB.optString("folder_path")
                                userModel.avatarName = avatarOB.optString("name")
                            } else {
                                userModel.avatarFolder = ""
                                userModel.avatarName = ""
                            }

                            // The user is saved with the signed-in type first, so the stored user
                            // already exists when the broadcast goes out.
                            DatabaseHandler(this@LoginDialogActivity).insertUser(userModel, Const.getInstance()!!.signedInUserType)

                            Log.e("Login : ", "Done")
                            Utils.getInstance()!!.showToast(this@LoginDialogActivity, "Login successfully")

                            // The extra marks this refresh as coming from login.
                            // LocalBroadcastManager delivers it only inside the app process.
                            val intents = Intent(Const.getInstance()!!.refreshUserDataAction)
                            intents.putExtra(Const.getInstance()!!.extraIsFromLogin, true)
                            LocalBroadcastManager.getInstance(this@LoginDialogActivity).sendBroadcast(intents)
                            // onBackPressed finishes the activity, so the dialog closes with the
                            // slide animation.
                            onBackPressed()
                        } else {
                            Log.e("Login : ", "fail")
                        }
                    } else Utils.getInstance()!!.showToast(this@LoginDialogActivity, Const.getInstance()!!.errorRetryMessage)

                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("Login : ", "fail")
                    Utils.getInstance()!!.showToast(this@LoginDialogActivity, Const.getInstance()!!.errorRetryMessage)
                }

            }

            // Covers network failures and errors in building the request. It shows the retry toast
            // and leaves the dialog open.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d("TestData", "Error : " + t.message)
                Utils.getInstance()!!.showToast(this@LoginDialogActivity, Const.getInstance()!!.errorRetryMessage)
            }
        })
    }

}
