/*
 * Drives the settings screen: it reads and writes the auto-play preferences through MyPrefrance,
 * reports and clears the app's cache directories, logs a signed-in user out of Facebook and the
 * local database, and links out to sharing, store, social and policy pages. onCreate wires each
 * row's click handler and sets the first labels and visibilities. The dialogs and the cache task
 * then call back into updateOptionLabel, updateAccountVisibility and getCacheSizeText, so the rows
 * show the new state after each change. Video and GIF auto-play share one dialog and one label
 * routine, told apart only by the option constant passed in. Scrolling the settings list feeds
 * updateToolbarElevation, which draws the toolbar shadow.
 */
package com.lanvovan

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.hashtag.utils.MyPrefrance
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.google.android.material.appbar.AppBarLayout
import com.lanvovan.utils.Const
import com.lanvovan.utils.LockableScrollView
import com.lanvovan.utils.Utils

import java.io.File
import java.text.DecimalFormat

/**
 * The activity holds no fields. Its state lives in MyPrefrance, Const, the user database and the
 * views themselves.
 */
class SettingActivity : AppCompatActivity() {

    /**
     * Opens a picker for one auto-play setting and places the check image on the stored choice. A
     * tap saves the new value, relabels the matching settings row and closes the dialog.
     * sortableValue is the option constant that onCreate passes in.
     */
    private fun showAutoPlayDialog(sortableValue: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_autoplay_selection)

        val prefrance = MyPrefrance.getInstance()!!
        // Only autoPlayVideoOption selects the video key; any other value edits the GIF setting.
        val settingKey = if (sortableValue == Const.getInstance()!!.autoPlayVideoOption) {
            prefrance.autoPlayVideo
        } else {
            prefrance.autoPlayGif
        }

        val constraintSet = ConstraintSet()
        // The set is cloned from the inflated root, so the layout's existing constraints stay and
        // only the check image's edges are changed by the connect calls.
        constraintSet.clone(dialog.findViewById<ConstraintLayout>(R.id.clRoot))
        // Pinning the check's right edge to the root's right edge keeps it at the end of whichever
        // row it marks.
        constraintSet.connect(dialog.findViewById<ImageView>(R.id.imgCheck).id, ConstraintSet.RIGHT,
                dialog.findViewById<ConstraintLayout>(R.id.clRoot).id, ConstraintSet.RIGHT, 0)
        val selectedViewId: Int
        // autoPlayNever maps to Never and autoPlayWifiOnly to Wi-Fi only. Any other stored value, including one
        // never written, shows as Always. updateOptionLabel uses the same mapping.
        if (prefrance.getInt(settingKey) == Const.getInstance()!!.autoPlayNever) {
            selectedViewId = R.id.txtNever
            constraintSet.connect(dialog.findViewById<ImageView>(R.id.imgCheck).id, ConstraintSet.TOP,
                    dialog.findViewById<TextView>(R.id.txtNever).id, ConstraintSet.TOP, 0)
        } else if (prefrance.getInt(settingKey) == Const.getInstance()!!.autoPlayWifiOnly) {
            selectedViewId = R.id.txtWifi
            constraintSet.connect(dialog.findViewById<ImageView>(R.id.imgCheck).id, ConstraintSet.TOP,
                    dialog.findViewById<TextView>(R.id.txtWifi).id, ConstraintSet.TOP, 0)
        } else {
            selectedViewId = R.id.txtAlways
            constraintSet.connect(dialog.findViewById<ImageView>(R.id.imgCheck).id, ConstraintSet.TOP,
                    dialog.findViewById<TextView>(R.id.txtAlways).id, ConstraintSet.TOP, 0)
        }


        val selectedView = dialog.findViewById<TextView>(selectedViewId)
        // Top and bottom are both tied to the chosen row, which centres the check vertically on
        // it. None of the connects take effect until applyTo runs below.
        constraintSet.connect(dialog.findViewById<ImageView>(R.id.imgCheck).id, ConstraintSet.BOTTOM,
                selectedView.id, ConstraintSet.BOTTOM, 0)

        constraintSet.applyTo(dialog.findViewById<ConstraintLayout>(R.id.clRoot))

        dialog.findViewById<TextView>(R.id.txtNever).setOnClickListener({

            // Each option commits at once and then relabels the row before dismissing, so the
            // settings screen shows the new value without being rebuilt.
            prefrance.putInt(settingKey, Const.getInstance()!!.autoPlayNever)
            prefrance.commit()
            updateOptionLabel(sortableValue)
            dialog.dismiss()
        })
        dialog.findViewById<TextView>(R.id.txtWifi).setOnClickListener({

            prefrance.putInt(settingKey, Const.getInstance()!!.autoPlayWifiOnly)
            prefrance.commit()
            updateOptionLabel(sortableValue)
            dialog.dismiss()
        })
        dialog.findViewById<TextView>(R.id.txtAlways).setOnClickListener({

            prefrance.putInt(settingKey, Const.getInstance()!!.autoPlayAlways)
            prefrance.commit()
            updateOptionLabel(sortableValue)
            dialog.dismiss()
        })
        val p = WindowManager.LayoutParams()
        // Metrics of the display
        val displaymetrics = DisplayMetrics()
        // Sets the currently set resolution of the display into displaymetrics
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        // Retrieves the width of the display and stores it in dialogwidth
        val dialogWidth = displaymetrics.widthPixels
        // Sets the width of the dialog box to the display width minus 70dp
        p.copyFrom(dialog.window!!.attributes)
        // For example, a 1080-pixel-wide display where dpToPx(70) returns 210 gives an 870-pixel
        // dialog. The attributes were copied from the window first, so only the size and gravity
        // change.
        p.width = dialogWidth - Utils.getInstance()!!.dpToPx(70)
        // Sets the height of the dialog box to wrap_content, so it takes up only the exact space required
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT
        p.gravity = Gravity.CENTER
        // The attributes are assigned before show, so the dialog opens at this width and centred.
        dialog.window!!.attributes = p
        dialog.show()
    }


    /**
     * Sets the row text for one auto-play setting from its stored value. It is called once per
     * setting in onCreate and again after each choice in the dialog.
     */
    private fun updateOptionLabel(sortableValue: Int) {

        val prefrance = MyPrefrance.getInstance()!!
        val settingKey = if (sortableValue == Const.getInstance()!!.autoPlayVideoOption) {
            prefrance.autoPlayVideo
        } else {
            prefrance.autoPlayGif
        }
        // The key is chosen by autoPlayVideoOption and the label view by autoPlayGifOption. With the two values
        // onCreate passes, the video key pairs with txtVideoValue and the GIF key with
        // txtGIFValue.
        val selectedView = if (sortableValue == Const.getInstance()!!.autoPlayGifOption) {
            findViewById<TextView>(R.id.txtGIFValue)
        } else {
            findViewById<TextView>(R.id.txtVideoValue)
        }
        if (prefrance.getInt(settingKey) == Const.getInstance()!!.autoPlayNever) {
            // The view is looked up again by its id, so this is the same TextView as selectedView.
            findViewById<TextView>(selectedView.id).text = "Never"
        } else if (prefrance.getInt(settingKey) == Const.getInstance()!!.autoPlayWifiOnly) {
            findViewById<TextView>(selectedView.id).text = "Wi-Fi only"
        } else {
            findViewById<TextView>(selectedView.id).text = "Always"
        }
    }

    /**
     * Asks for confirmation. On Yes, it revokes the Facebook permissions, deletes the local
     * signed-in user and refreshes the account rows. Cancelling or tapping No leaves everything as
     * it was.
     */
    private fun logOutUser() {
        val alertDialog = AlertDialog.Builder(this@SettingActivity)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setCancelable(true)
                .setPositiveButton("Yes") {

                    // Sending DELETE to /me/permissions through the Graph API revokes the app's
                    // login. LoginManager logs out only in the callback, once the request returns.
                    // The local steps below run straight away without waiting for it.
                    dialogInterface, i ->
                    GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                            GraphRequest.Callback { LoginManager.getInstance().logOut() }).executeAsync()

                  // The signed-in user is looked up by type to get its userId, which deleteUser
                  // then removes. Each call builds its own DatabaseHandler.
                  val user = DatabaseHandler(this@SettingActivity).getUserByFromType(Const.getInstance()!!.signedInUserType)
                   DatabaseHandler(this@SettingActivity).deleteUser(user.userId)
                    // The local broadcast lets any receiver registered for refreshUserDataAction
                    // reload user data after the delete.
                    LocalBroadcastManager.getInstance(this@SettingActivity).sendBroadcast(Intent(Const.getInstance()!!.refreshUserDataAction))

                         // This runs after the delete, so the account rows follow the database's
                         // new state.
                         updateAccountVisibility()
                    Utils.getInstance()!!.showToast(this@SettingActivity, "Logout successfully")
                }
                .setNegativeButton("No", { dialogInterface, i -> dialogInterface.dismiss() })
                .create()
        alertDialog.show()
    }

    /**
     * Shows or hides the account title, edit-profile and logout rows together. It makes one
     * database lookup on each call, at startup and after logout.
     */
    private fun updateAccountVisibility() {
        //if current user is not login
        var txtAccountVisibility = View.VISIBLE
        var clAccountVisibility = View.VISIBLE
        // The account rows are hidden when the user looked up by signedInUserType has userId
        // noUserId.
        if (DatabaseHandler(this@SettingActivity).
                        getUserByFromType(Const.getInstance()!!.signedInUserType).userId ==
                Const.getInstance()!!.noUserId) {
            txtAccountVisibility = View.GONE
            clAccountVisibility = View.GONE
        }
        findViewById<TextView>(R.id.txtTitleAccount).visibility = txtAccountVisibility
        findViewById<ConstraintLayout>(R.id.clEditProfile).visibility = clAccountVisibility
        findViewById<ConstraintLayout>(R.id.clLogOut).visibility = clAccountVisibility
    }

    /**
     * Sets the app bar elevation from the settings scroll offset, so a shadow appears as content
     * passes under the toolbar. An offset of 50 gives 50 * 16 / 100 = 8. The elevation is set only
     * on API 21 and up.
     */
    private fun updateToolbarElevation() {
        try {
            if (findViewById<LockableScrollView>(R.id.scrollSettings).getScrollOffset() > 100) {
                //past 100 the elevation stays at 16
                if (Build.VERSION.SDK_INT >= 21) findViewById<AppBarLayout>(R.id.appBar).elevation = 16F
            } else {

                //elevation grows from 0 to 16 as the offset goes up to 100
                val i = (findViewById<LockableScrollView>(R.id.scrollSettings).getScrollOffset() * 16) / 100
                if (Build.VERSION.SDK_INT >= 21) findViewById<AppBarLayout>(R.id.appBar).elevation = i.toFloat()
            }
        } catch (e: Exception) {
            // The exception is printed and not rethrown, so it does not escape the scroll listener
            // that calls this method.
            e.printStackTrace()
        }
    }

    /**
     * getCacheSizeText calls this for both cache directories and adds the two results.
     */
    fun getDirectorySize(dir: File?): Long {

        var size: Long = 0
        // Subdirectories are walked recursively, so the total is the length of every regular file
        // at any depth. A missing directory (no external storage) or one that cannot be listed
        // counts 0.
        for (file in dir?.listFiles() ?: return size) {
            // Null entries in the listing are skipped. Entries that are neither directories nor
            // regular files add nothing.
            if (file != null && file.isDirectory) {
                size += getDirectorySize(file)
            } else if (file != null && file.isFile) {
                size += file.length()
            }
        }
        return size
    }

    /**
     * Deletes the internal and external cache directories together with their contents. It is
     * called from the clear-cache task's background thread. Any exception is caught and discarded,
     * so a throw in the first deletion also skips the second.
     */
    fun clearCacheDirectories() {
        try {
            cacheDir.deleteRecursively()
            externalCacheDir.deleteRecursively()
        } catch (e: Exception) {
        }

    }

    /**
     * Formats the combined size of both cache directories in 1024-based units, with at most one
     * decimal place.
     */
    fun getCacheSizeText(): String {
        val size = getDirectorySize(cacheDir) + getDirectorySize(externalCacheDir)
        // An empty or unreadable cache shows 0 KB. This return also keeps log10 from being called
        // with zero.
        if (size <= 0) return "0 KB"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is the whole power of 1024 that fits in size. For 1536 bytes, log10(1536) /
        // log10(1024) is about 1.06, which truncates to 1, so the unit is KB.
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        val format = DecimalFormat("#,##0.#")
        // Continuing the example, 1536 / 1024 = 1.5, which formats as 1.5 KB. A size of 500 bytes
        // gives group 0 and 500 B.
        val result = size / Math.pow(1024.0, digitGroups.toDouble())
        return format.format(result) + " " + units[digitGroups]
    }

    /**
     * Builds the screen in this order: toolbar, account rows, share and rate actions, cache size,
     * auto-play labels, social links, policy pages and the update row.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // The toolbar must be set as the support action bar before supportActionBar is used below.
        // The title is blanked and Up is enabled, and onOptionsItemSelected handles Up.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setTitle("")
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        //Remove Shadow line at below of toolbar
        if (Build.VERSION.SDK_INT >= 21) findViewById<AppBarLayout>(R.id.appBar).elevation = 0F

        //Handle Shadow on toolbar
        findViewById<LockableScrollView>(R.id.scrollSettings).viewTreeObserver.addOnScrollChangedListener { updateToolbarElevation() }
        //Update Login Status view.
        updateAccountVisibility()
        // The edit-profile and logout rows can only be tapped while updateAccountVisibility shows
        // them.
        findViewById<ConstraintLayout>(R.id.clEditProfile).setOnClickListener { startActivity(Intent(this@SettingActivity, EditProfileActivity::class.java)) }
        findViewById<ConstraintLayout>(R.id.clLogOut).setOnClickListener { logOutUser() }
        //Share App
        findViewById<ConstraintLayout>(R.id.clShareApp).setOnClickListener(View.OnClickListener { v: View? ->
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
            shareIntent.putExtra(Intent.EXTRA_TEXT, Const.getInstance()!!.appReviewText + "\n" + Const.getInstance()!!.helpUrl)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
            // The flag is stored as soon as the chooser starts, whatever the user then picks.
            MyPrefrance.getInstance()!!.putBoolean(MyPrefrance.getInstance()!!.shareIsNaverAsk, true)
        })
        //Rate App
        findViewById<ConstraintLayout>(R.id.clRateApp).setOnClickListener {
            try {
                // The market scheme opens the store app. If no app handles it, startActivity
                // throws ActivityNotFoundException and the web store page opens instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
            } catch (e: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)))
            }
            // As with sharing, the flag is stored once the store is launched.
            MyPrefrance.getInstance()!!.putBoolean(MyPrefrance.getInstance()!!.rateIsNaverAsk, true)
        }

        // The cache size is measured here on the main thread and again after clearing. It is not
        // refreshed at any other time.
        findViewById<TextView>(R.id.txtCacheSize).text = getCacheSizeText()
        findViewById<ConstraintLayout>(R.id.clClearCache).setOnClickListener {
            val alertDialog = AlertDialog.Builder(this@SettingActivity)
                    .setTitle("Clear Cache")
                    .setMessage("Are you sure you want to delete caches?")
                    .setCancelable(true)
                    .setPositiveButton("Yes") {
                        // Deletion runs in doInBackground, off the main thread. onPostExecute runs
                        // back on the main thread, so it can touch views to show the snackbar and
                        // remeasure the size.
                        dialogInterface, i ->

                        //Clear cache in AsyncTask

                        object : AsyncTask<Void, Void, Void>() {
                            @SuppressLint("WrongThread")
                            override fun doInBackground(vararg params: Void): Void? {
                                clearCacheDirectories()
                                return null
                            }

                            override fun onPostExecute(aVoid: Void?) {
                                super.onPostExecute(aVoid)
                                Utils.getInstance()!!.showSnackBar(findViewById<ConstraintLayout>(R.id.clClearCache), "Cache cleared")
                                findViewById<TextView>(R.id.txtCacheSize).text = getCacheSizeText()

                            }
                        }.execute()
                    }
                    .setNegativeButton("No") { dialogInterface, i -> dialogInterface.dismiss() }
                    .create()

            alertDialog.show()
        }
        //Handle AutoPlay options click
        updateOptionLabel(Const.getInstance()!!.autoPlayVideoOption)
        // Both labels are filled in before the click handlers are attached, so the rows show the
        // stored values at once.
        updateOptionLabel(Const.getInstance()!!.autoPlayGifOption)


        // Each row opens the same dialog with its own option constant, and that constant selects
        // the preference key the dialog edits.
        findViewById<ConstraintLayout>(R.id.clAutoPlayVideo).setOnClickListener { showAutoPlayDialog(Const.getInstance()!!.autoPlayVideoOption) }
        findViewById<ConstraintLayout>(R.id.clAutoGIF).setOnClickListener { showAutoPlayDialog(Const.getInstance()!!.autoPlayGifOption) }
        //Follow us social links
        var showFollowUS = false
        // A link counts as set only when it is non-null, non-empty and does not contain the text
        // null. The Follow us title is shown if either link is set.
        if (Const.getInstance()!!.instagramName != null && Const.getInstance()!!.instagramName!!.length > 0 && !Const.getInstance()!!.instagramName!!.contains("null")) {
            showFollowUS = true
            findViewById<ConstraintLayout>(R.id.clInstagram).visibility = View.VISIBLE
        } else findViewById<ConstraintLayout>(R.id.clInstagram).visibility = View.GONE
        if (Const.getInstance()!!.facebookUrl != null && Const.getInstance()!!.facebookUrl!!.length > 0 && !Const.getInstance()!!.facebookUrl!!.contains("null")) {
            showFollowUS = true
            findViewById<ConstraintLayout>(R.id.clFb).visibility = View.VISIBLE
        } else findViewById<ConstraintLayout>(R.id.clFb).visibility = View.GONE
        findViewById<TextView>(R.id.txtFollowUs).visibility = if (showFollowUS) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.clInstagram).setOnClickListener { _ ->
            val uri = Uri.parse("http://instagram.com/_u/" + Const.getInstance()!!.instagramName)
            // The _u path with the Instagram package set targets the Instagram app. If that app is
            // missing, the plain profile URL opens in any handler instead.
            val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
            instagramIntent.`package` = "com.instagram.android"
            try {
                startActivity(instagramIntent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + Const.getInstance()!!.instagramName)))
            }
        }
        findViewById<ConstraintLayout>(R.id.clFb).setOnClickListener { _ ->
            val fbUrl: Uri = Uri.parse(Const.getInstance()!!.facebookUrl)
            try {
                this@SettingActivity.packageManager.getApplicationInfo("com.facebook.katana", 0).enabled
            } catch (ignored: PackageManager.NameNotFoundException) {

            }

            // The page in facebookUrl opens in whatever app handles that URL.
            startActivity(Intent(Intent.ACTION_VIEW, fbUrl))
        }
        //Redirect to Privacy Policy page
        findViewById<ConstraintLayout>(R.id.clPolicy).setOnClickListener { _ ->
            val intent = Intent(this@SettingActivity, PrivacyPolicyActivity::class.java)
            // Privacy policy and terms both open PrivacyPolicyActivity. Only the page value and
            // title extras differ between the two.
            intent.putExtra(Const.getInstance()!!.extraPageValue, "privacy-policy")
            intent.putExtra(Const.getInstance()!!.extraTitle, "Privacy Policy")
            startActivity(intent)
        }
        //Redirect to Terms of use
        findViewById<ConstraintLayout>(R.id.clTermsOfService).setOnClickListener { _ ->
            val intent = Intent(this@SettingActivity, PrivacyPolicyActivity::class.java)
            intent.putExtra(Const.getInstance()!!.extraPageValue, "terms-of-use")
            intent.putExtra(Const.getInstance()!!.extraTitle, "Terms of use")

            startActivity(intent)
        }
        // The update row gets a click handler and black text only when updateAvailable is true.
        if (Const.getInstance()!!.updateAvailable) {
            findViewById<TextView>(R.id.txtUpload).setTextColor(Color.parseColor("#000000"))
            findViewById<ConstraintLayout>(R.id.clUpdate).setOnClickListener {
                try {
                    // This uses the same store-app-then-web fallback as the Rate App row.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
                } catch (e: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)))
                }

            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {// Respond to the action bar's Up/Home button
            // Up in the toolbar, enabled in onCreate, behaves like the back button. Other items go
            // to the superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
