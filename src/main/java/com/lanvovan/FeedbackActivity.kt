/*
 * Collects a feedback message and up to three screenshots, then hands them to a mail app. onCreate
 * binds the views, tints the two radio buttons and sets up listeners. Each image card asks for
 * permission, then opens a picker with its own request code, and onActivityResult maps that code
 * back to a Uri slot and a preview. The Submit card checks that the message is not blank, then
 * sendEmail builds the intent whose extras come from populateFeedbackExtras, which reads
 * isFeedbackMode, the message text and the three Uri fields that onActivityResult fills.
 */
package com.lanvovan

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Utils

import java.io.File

class FeedbackActivity : BaseActivity() {
    /**
     * True while the feedback option is selected; it is read only when the subject is built, where
     * it chooses "Feedback" or "Issue".
     */
    private var isFeedbackMode = true
    /**
     * Screenshot slots filled by onActivityResult; a null slot is left out of the attachments.
     */
    private var image1Uri: Uri? = null
    private var image2Uri: Uri? = null
    private var image3Uri: Uri? = null
    /**
     * These codes pair each picker launch with its slot, so they must stay distinct for
     * onActivityResult to route the result.
     */
    private val requestCodeImage1 = 101
    private val requestCodeImage3 = 103
    private val requestCodeImage2 = 104
    private lateinit var toolbar: Toolbar
    private lateinit var rbFeedBack: RadioButton
    private lateinit var rbSuggestion: RadioButton
    private lateinit var cardSubmit: CardView
    private lateinit var cardImage1: CardView
    private lateinit var cardImage2: CardView
    private lateinit var cardImage3: CardView
    private lateinit var screenshot1: ImageView
    private lateinit var screenshot2: ImageView
    private lateinit var screenshot3: ImageView
    private lateinit var messageEdit: EditText


    /**
     * Sets a color state list as the button tint, with both entries using the same parsed color;
     * below API 21 nothing changes. Color.parseColor throws on a malformed string.
     */
    private fun tintRadioButton(color: String, radioButton: RadioButton) {
        val statesColorList: ColorStateList
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            val buttonStates = arrayOf(intArrayOf(-android.R.attr.textColorSecondary), intArrayOf(android.R.attr.colorAccent))
            val buttonColors = intArrayOf(
                    Color.parseColor(color),
                    Color.parseColor(color))
            statesColorList = ColorStateList(buttonStates, buttonColors)
            radioButton.buttonTintList = statesColorList
        }
    }

    /**
     * Fills recipient, subject, body and attachments on the given intent; sendEmail calls it for
     * the main intent and again for each per-app intent, so all of them carry the same content.
     */
    private fun populateFeedbackExtras(intent: Intent) {
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        // With the suggestion option checked and an app name of "X", the subject becomes "X
        // (Issue)".
        intent.putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} (${if (isFeedbackMode) "Feedback" else "Issue"})")

        // messageEdit is EditText in your layout
        // Create the message
        var extraMessage = messageEdit.getText().toString().trim { it <= ' ' }
        // The trimmed message comes first, then line breaks separating it from a support block;
        // the version and package lines are fixed text, not read from the package manager.
        extraMessage += "\n\n\n"
        extraMessage += "--Support Info--\n"
        extraMessage += "App name: ${getString(R.string.app_name)}\n"
        // Utils.getInstance() is force-unwrapped, so a null instance throws here.
        extraMessage += "Phone Model : ${Utils.getInstance()!!.getDeviceName()}\n"
        extraMessage += "App Version : " + "1.0.4\n"
        extraMessage += "Android OS : " + Build.VERSION.RELEASE + "\n"
        extraMessage += "Package ID: " + "com" + "." + "lanvovan" + "." + "india" + "." + "videos"
        extraMessage += "\n\n"

        intent.putExtra(Intent.EXTRA_TEXT, extraMessage)

        // Only non-null slots are added, in slot order; with only slots 1 and 3 set, the list
        // holds two Uris.
        val imageUris = ArrayList<Uri>()
        if (image1Uri != null)
            imageUris.add(image1Uri!!)
        if (image2Uri != null)
            imageUris.add(image2Uri!!)
        if (image3Uri != null)
            imageUris.add(image3Uri!!)

        // The list is attached even when it is empty because no screenshot was picked.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
    }


    /**
     * Tries ACTION_PICK on the external images collection. If launching throws, it falls back to
     * ACTION_VIEW on the internal collection with the same request code, and if that also throws
     * it shows a toast.
     */
    private fun openGallery(requestCode: Int) {
        try {
            val intent = Intent()
            intent.data = Uri.parse("content://media/external/images/media")
            intent.action = Intent.ACTION_PICK
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            try {
                val uri = Uri.parse("content://media/internal/images/media")
                startActivityForResult(Intent(Intent.ACTION_VIEW, uri), requestCode)
            } catch (e1: Exception) {
                Utils.getInstance()!!.showToast(this, "Your phone does not have any gallery APP, please download from play store")
            }
        }

    }

    /**
     * Must run after setContentView, because every lateinit view is looked up here and later code
     * uses them without checks. The toolbar becomes the action bar with an empty title and an up
     * arrow, which onOptionsItemSelected handles.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.bringToFront()
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        rbFeedBack = findViewById(R.id.rbFeedBack)
        rbSuggestion = findViewById(R.id.rbSuggestion)
        cardSubmit = findViewById(R.id.cardSubmit)
        cardImage1 = findViewById(R.id.cardImg1)
        cardImage2 = findViewById(R.id.cardImg2)
        cardImage3 = findViewById(R.id.cardImg3)
        screenshot1 = findViewById(R.id.imgSS1)
        screenshot2 = findViewById(R.id.imgSS2)
        screenshot3 = findViewById(R.id.imgSS3)
        messageEdit = findViewById(R.id.edtMessage)
    }

    /**
     * Sends with ACTION_SEND_MULTIPLE, first restricted to a single package. If no activity
     * matches, ActivityNotFoundException leads to a chooser built from the same intent.
     */
    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "text/plain"
        populateFeedbackExtras(intent)
        try {
            intent.setPackage("com.google.android.gm")
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
            val resInfoList = packageManager.queryIntentActivities(intent, 0)
            val labeledIntentList = ArrayList<LabeledIntent>()
            // The chooser is created before the loop and wraps the base intent.
            val finalIntent = Intent.createChooser(intent, "Send mail")

            // For each resolved activity, a package containing "android.email" is set on the base
            // intent. One containing "android.gm" gets its own explicit ACTION_SEND intent with
            // message/rfc822 type and the same extras, wrapped as a LabeledIntent with that app's
            // label and icon.
            for (i in resInfoList.indices) {
                val resInfo = resInfoList[i]
                val packageName = resInfo.activityInfo.packageName
                if (packageName.contains("android.email")) {
                    intent.setPackage(packageName)
                } else if (packageName.contains("android.gm")) {
                    val intent2 = Intent()
                    intent2.component = ComponentName(packageName, resInfo.activityInfo.name)
                    intent2.action = Intent.ACTION_SEND
                    intent2.type = "message/rfc822"
                    populateFeedbackExtras(intent2)
                    labeledIntentList.add(LabeledIntent(intent2, packageName, resInfo.loadLabel(packageManager), resInfo.icon))
                }

            }

            // EXTRA_INITIAL_INTENTS adds these labeled entries ahead of the chooser's own target
            // list; the chooser reads it as an array.
            finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntentList.toTypedArray<Parcelable>())
            startActivity(finalIntent)
        }
    }

    /**
     * Ignores cancelled or empty results. Otherwise the picked content Uri is turned into a file
     * path by Utils.getPath, stored as a file Uri in the slot and loaded into that slot's preview
     * with Glide. Codes 101 and 104 map to slots 1 and 2, and any other code lands in slot 3.
     * Exceptions are printed and leave the slot unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null || resultCode != Activity.RESULT_OK)
            return
        try {
            val uri = data.data ?: return
            val path = Utils.getInstance()!!.getPath(this, uri)
            if (requestCode == requestCodeImage1) {
                image1Uri = Uri.fromFile(File(path))
                Glide.with(this).load(path).into(screenshot1)
            } else if (requestCode == requestCodeImage2) {
                image2Uri = Uri.fromFile(File(path))
                Glide.with(this).load(path).into(screenshot2)
            } else {
                image3Uri = Uri.fromFile(File(path))
                Glide.with(this).load(path).into(screenshot3)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initViews()

        // The initial tints match isFeedbackMode starting as true.
        tintRadioButton("#353535", rbFeedBack)
        tintRadioButton("#979797", rbSuggestion)


        // Each listener runs on both check and uncheck. Only a check changes isFeedbackMode, while
        // either event recolors that button's text and tint.
        rbFeedBack.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                var color = "#979797"
                if (b) {
                    isFeedbackMode = true
                    color = "#353535"
                }
                rbFeedBack.setTextColor(Color.parseColor(color))
                tintRadioButton(color, rbFeedBack)
            }
        })
        rbSuggestion.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                var color = "#979797"
                if (b) {
                    isFeedbackMode = false
                    color = "#353535"
                }
                rbSuggestion.setTextColor(Color.parseColor(color))
                tintRadioButton(color, rbSuggestion)
            }
        })

        // Each card requests permission first and opens the picker only in the onPermissionResult
        // callback, passing its own request code.
        cardImage1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {
                        openGallery(requestCodeImage1)
                    }
                })
            }
        })

        cardImage2.setOnClickListener((object : View.OnClickListener {
            override fun onClick(view: View) {
                requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {
                        openGallery(requestCodeImage2)
                    }
                })
            }
        }))

        cardImage3.setOnClickListener((object : View.OnClickListener {
            override fun onClick(view: View) {
                requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {
                        openGallery(requestCodeImage3)
                    }
                })
            }
        }))

        cardSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sending happens only when the trimmed message is non-empty; for example, "  \n"
                // trims to "" and shows a snackbar instead.
                if (messageEdit.getText().toString().trim { it <= ' ' }.length != 0) {
                    sendEmail()
                } else {
                    Utils.getInstance()!!.showSnackBar(view, "Please add message")
                }
            }
        })
    }

    /**
     * The toolbar's up arrow reports android.R.id.home and is handled as back; other items go to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
