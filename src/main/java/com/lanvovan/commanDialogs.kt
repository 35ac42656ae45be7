/*
 * Shows rate, share and app-update prompts and decides when each one is due, using counters and
 * flags kept in MyPrefrance. runStartupChecks first checks whether the rate prompt is due, then
 * asks the server for update and social info in the background, while checkShareDialog checks the
 * share prompt on its own. Each show method raises its dialog counter and resets the matching
 * app-open or download counter before it builds the dialog. The button listeners set the never-ask
 * flags that the maybe-methods read before they show a prompt again. The update response also
 * writes an update-available flag and social links into Const.
 */
package com.lanvovan

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.hashtag.utils.MyPrefrance
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import java.io.IOException
import java.util.Calendar
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context must be able to start activities, and a forced update's Exit button casts it to
 * Activity.
 */
class commanDialogs(val context: Context) {

    /**
     * rateDialogCount is raised before the buttons are built, so the label check already sees the
     * new count: on the third showing it reads 3 and the negative button becomes Never. Resetting
     * rateAppOpenCount makes maybeShowRateDialog wait for a fresh run of opens.
     */
    private fun showRateDialog(showFeedback: Boolean) {
        val prefs = MyPrefrance.instance
        prefs!!.putInt(
            prefs.rateDialogCount,
            prefs.getInt(prefs.rateDialogCount) + 1
        )
        prefs.putInt(prefs.rateAppOpenCount, 0)

        val builder1 = AlertDialog.Builder(context).setTitle("Rate")
            .setMessage("Enjoy this app? would you like to rate us on play store?")
            .setPositiveButton(
                "Rate Us",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        try {
                            // The store app's market scheme is tried first, and if no app handles
                            // it the web listing is opened instead.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.lanvovan.india.videos")
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "https://play.google.com/store/apps/details?id=" + "com.lanvovan.india.videos"
                                    )
                                )
                            )
                        }

                        // Once the user has chosen to rate, the never-ask flag stops
                        // maybeShowRateDialog for good.
                        prefs.putBoolean(prefs.rateIsNaverAsk, true)
                        di.dismiss()
                    }
                })
            .setNegativeButton(
                if (prefs.getInt(prefs.rateDialogCount) >= 3) "Never" else "Later",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // This reads the same already-raised count as the label, so a Never press
                        // sets the flag and a Later press leaves it unset.
                        if (prefs.getInt(prefs.rateDialogCount) >= 3) {
                            prefs.putBoolean(prefs.rateIsNaverAsk, true)
                        }
                        di.dismiss()
                    }
                })

        // maybeShowRateDialog passes true only after the first showing, so the Feedback button
        // never appears on the first prompt.
        if (showFeedback) {
            builder1.setNeutralButton(
                "Feedback",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        if (prefs.getInt(prefs.rateDialogCount) >= 3) {
                            prefs.putBoolean(prefs.rateIsNaverAsk, true)
                        }
                        context.startActivity(Intent(context, FeedbackActivity::class.java))
                        di.dismiss()
                    }
                })
        }
        val dialog: Dialog = builder1.create()
        dialog.show()
    }

    /**
     * A non-empty url opens in the browser and otherwise the store listing opens. isForced makes
     * the dialog uncancelable and turns the negative button into Exit, and showNotNow marks the
     * second reminder for one version.
     */
    private fun showUpdateDialog(isForced: Boolean, url: String?, showNotNow: Boolean) {
        val prefs = MyPrefrance.instance
        prefs!!.putInt(
            prefs.updateDialogCount,
            prefs.getInt(prefs.updateDialogCount) + 1
        )

        val builder1 = AlertDialog.Builder(context).setTitle("Update app")
            .setMessage("Update the app to get the latest features.")
            .setPositiveButton("Update",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        if (url != null && url.isNotEmpty()) {
                            val browserIntent = Intent(Intent.ACTION_VIEW)
                            browserIntent.data = Uri.parse((if (url.contains("http")) "" else "http://") + url)
                            context.startActivity(browserIntent)
                        } else {
                            val uri = Uri.parse("market://details?id=com.lanvovan.india.videos")
                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                            // The store opens in a separate document task, and NO_HISTORY keeps it
                            // off the back stack once the user leaves.
                            goToMarket.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            )
                            try {
                                context.startActivity(goToMarket)
                            } catch (e: ActivityNotFoundException) {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=com.lanvovan.india.videos")
                                    )
                                )
                            }
                        }
                    }
                })
            .setNegativeButton(
                if (isForced) "Exit" else if (showNotNow) "Not now" else "Later",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        if (isForced) {
                            // A forced Exit closes the app's tasks on API 16–20 with
                            // finishAffinity and on API 21+ with finishAndRemoveTask, and on older
                            // versions neither branch runs.
                            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 20) {
                                (context as Activity).finishAffinity()
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                (context as Activity).finishAndRemoveTask()
                            }
                        } else {
                            if (showNotNow) {
                                prefs.putBoolean(prefs.updateIsNaverAsk, true)
                            }
                            di.dismiss()
                        }
                    }
                })

        // A forced dialog cannot be dismissed with back or an outside touch, so only its buttons
        // close it.
        if (isForced) {
            builder1.setCancelable(false)
        } else {
            builder1.setCancelable(true)
        }
        val dialog: Dialog = builder1.create()
        dialog.show()
    }

    /**
     * The first prompt needs 5 app opens and later prompts need 3, counted since the last prompt.
     * For example, opens 1–4 return early, the 5th shows the prompt without Feedback and resets
     * the counter, and the 3rd open after that shows it with Feedback.
     */
    private fun maybeShowRateDialog() {
        val prefs = MyPrefrance.instance
        if (!prefs!!.getBoolean(prefs.rateIsNaverAsk)) {
            val showFeedbackButton: Boolean
            when {
                prefs.getInt(prefs.rateDialogCount) == 0 -> {
                    // show first on 5 app opens
                    if (prefs.getInt(prefs.rateAppOpenCount) < 5) {
                        return
                    }
                    showFeedbackButton = false
                }
                else -> // show other times on every 3 app opens
                {
                    if (prefs.getInt(prefs.rateAppOpenCount) < 3) {
                        return
                    }
                    showFeedbackButton = true
                }
            }
            showRateDialog(showFeedbackButton)
        }
    }

    /**
     * The downloads needed since the last share prompt rise with each showing: 5 when
     * shareDialogCount is 0, 10 when it is 1 and 15 from 2 on. For example, with a count of 1, 9
     * downloads return early and 10 show the dialog.
     */
    private fun maybeShowShareDialog() {
        val prefs = MyPrefrance.instance
        if (!prefs!!.getBoolean(prefs.shareIsNaverAsk)) {
            if (prefs.getInt(prefs.shareDialogCount) >= 2) {
                // show third time, when downloaded at least 15
                if (prefs.getInt(prefs.shareDownloadCount) < 15) {
                    return
                }
            } else {
                if (prefs.getInt(prefs.shareDialogCount) >= 1) {
                    // show second time, when downloaded at least 10
                    if (prefs.getInt(prefs.shareDownloadCount) < 10) {
                        return
                    }
                } else {
                    // show first time, when downloaded at least 5
                    if (prefs.getInt(prefs.shareDownloadCount) < 5) {
                        return
                    }
                }
            }
            showShareDialog()
        }
    }

    /**
     * The call sends ServiceHelper's token and runs asynchronously, so any dialog appears only
     * when the response arrives, and a failed call does nothing.
     */
    private fun fetchAppUpdateInfo() {
        val params = HashMap<String, String>()
        params["token"] = ServiceHelper.instance!!.show()
        ServiceHelper.instance!!.retrofit.create(
            ServiceHelper.ExtraOtherService::class.java
        ).checkUpdate(params).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                try {
                    var responseString = ""
                    try {
                        // An IOException leaves the string empty, which JSONObject then rejects,
                        // and that exception is caught by the outer try.
                        responseString = response.body()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    if (responseString == null) {
                        return
                    }
                    val json = JSONObject(responseString)
                    val obj = json.optJSONObject("data")
                    // Update and social data are parsed in separate try blocks, so an error in one
                    // section does not skip the other.
                    try {
                        val update = obj.optJSONObject("update")
                        val incomingVersion = update.optInt("app_ver")
                        // SettingActivity's update row is active while a newer version is known.
                        Const.instance!!.updateAvailable = incomingVersion > 4
                        // optString returns an empty string for a missing key, so any type other
                        // than "normal", including none, counts as forced.
                        val isForced = update.optString("type") != "normal"
                        var url: String? = null
                        // Checking isNull keeps a JSON null from becoming the text "null" and
                        // being opened as a URL.
                        if (update.has("url") && !update.isNull("url")) {
                            url = update.optString("url")
                        }
                        val prefs = MyPrefrance.instance!!
                        // A server URL always shows the dialog whatever the stored flags say.
                        // Otherwise a version that differs from the stored one starts a cycle, or
                        // the second reminder shows once its time has passed.
                        if (url != null && url.isNotEmpty()) {
                            showUpdateDialog(isForced, url, false)
                        } else if (prefs.getInt(prefs.updateLastApiVersion) != incomingVersion && !prefs.getBoolean(
                                prefs.updateIsNaverAsk
                            )
                        ) {
                            // Versions must exceed 4 to be stored or prompted, which is the same
                            // test that sets updateAvailable above.
                            if (incomingVersion > 4) {
                                prefs.putInt(prefs.updateLastApiVersion, incomingVersion)
                                // The count is reset to 0 because showUpdateDialog raises it to 1,
                                // the value the reminder branch needs. The reminder then raises it
                                // to 2, so that branch cannot fire again for this version.
                                prefs.putInt(prefs.updateDialogCount, 0)
                                prefs.putBoolean(prefs.updateIsNaverAsk, false)
                                showUpdateDialog(isForced, url, false)
                                // The reminder becomes due two calendar days after the first
                                // prompt, and it is checked only on later startups.
                                val cal = Calendar.getInstance()
                                cal.add(Calendar.DAY_OF_YEAR, 2)
                                prefs.putLong(prefs.updateShowTime, cal.timeInMillis)
                            }
                        } else if (prefs.getInt(prefs.updateDialogCount) == 1 && System.currentTimeMillis() > prefs.getLong(
                                prefs.updateShowTime
                            )
                        ) {
                            showUpdateDialog(isForced, url, true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Missing insta or facebook keys leave empty strings in Const, because
                    // optString defaults to an empty string.
                    try {
                        val social = obj.optJSONObject("social")
                        Const.instance!!.instagramName = social.optString("insta")
                        Const.instance!!.facebookUrl = social.optString("facebook")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Resetting shareDownloadCount makes the next threshold count only downloads made after this
     * prompt. From the third showing the count reads 3, so the negative button reads Never.
     */
    private fun showShareDialog() {
        val prefs = MyPrefrance.instance
        prefs!!.putInt(
            prefs.shareDialogCount,
            prefs.getInt(prefs.shareDialogCount) + 1
        )
        prefs.putInt(prefs.shareDownloadCount, 0)
        val dialog: Dialog = AlertDialog.Builder(context).setTitle("Share app")
            .setMessage("Let your friends know about this cool app.")
            .setPositiveButton("Share",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // The flag is set before the chooser opens, so the prompt stops even if
                        // the user then cancels sharing.
                        prefs.putBoolean(prefs.shareIsNaverAsk, true)
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.type = "text/plain"
                        sendIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            context.resources.getString(R.string.app_name)
                        )
                        sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            Const.instance!!.appReviewText + "\n" + Const.instance!!.helpUrl
                        )
                        context.startActivity(Intent.createChooser(sendIntent, "choose one"))
                    }
                })
            .setNegativeButton(
                if (prefs.getInt(prefs.shareDialogCount) >= 3) "Never" else "Later",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        if (prefs.getInt(prefs.shareDialogCount) >= 3) {
                            prefs.putBoolean(prefs.shareIsNaverAsk, true)
                        }
                        di.dismiss()
                    }
                }).create()
        dialog.show()
    }

    /**
     * The rate check runs at once, and the update dialog may appear later on top of it when the
     * response arrives.
     */
    fun runStartupChecks() {
        maybeShowRateDialog()
        fetchAppUpdateInfo()
    }

    /**
     * This is the public entry for the share prompt and is kept separate from the startup checks.
     */
    fun checkShareDialog() {
        maybeShowShareDialog()
    }
}
