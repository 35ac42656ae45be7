/*
 * Edits the signed-in user's name, bio and avatar and sends the changes for saving. onCreate loads
 * the user stored in the local database into the fields and the round avatar preview. Two fields
 * carry the picture choice between the handlers: onActivityResult sets imageFile and clears
 * imageRemoved after a gallery pick, and the remove action sets imageRemoved. saveProfile sends
 * the user id, both picture values and the trimmed text to UserDataList. On success it broadcasts
 * a refresh action inside the app and closes the screen; on failure it shows a snackbar and stays
 * open.
 */
package com.lanvovan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.model.UserModel
import com.lanvovan.modelList.UserDataList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils
import java.io.File

class EditProfileActivity : BaseActivity() {
    /**
     * Set by loadUserData during onCreate; saveProfile reads userId from it, so saving works only
     * after loading.
     */
    private lateinit var userModel: UserModel
    /**
     * Set only when a picked path points to an existing file; tapping remove leaves it as it is,
     * so both it and imageRemoved are sent on save.
     */
    var imageFile: File? = null
    private val pickRequestCode = 101
    var imageRemoved = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.title = ""
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        loadUserData()
        // Clearing the view cancels any pending avatar load before the placeholder is loaded into
        // it; the remove controls are then hidden because there is nothing left to remove.
        findViewById<TextView>(R.id.txtRemove).setOnClickListener {
            imageRemoved = true
            Glide.with(this@EditProfileActivity).clear(findViewById<ImageView>(R.id.imgUserPic))
            Glide.with(this@EditProfileActivity).load(
                R.drawable.ic_placeholder_user
            ).apply(
                RequestOptions.circleCropTransform()
            ).into(findViewById<ImageView>(R.id.imgUserPic))
            findViewById<View>(R.id.viewLines).visibility = View.GONE
            findViewById<TextView>(R.id.txtRemove).visibility = View.GONE
        }
        // pickImage runs only from the delegate's onPermissionResult callback, for both the avatar
        // and the change text.
        findViewById<ImageView>(R.id.imgUserPic).setOnClickListener {
            requestPermission(object : ModelDelegate.PermissonDelegate {
                override fun onPermissionResult() {
                    pickImage()
                }
            })

        }
        findViewById<TextView>(R.id.txtChange).setOnClickListener {


            requestPermission(object : ModelDelegate.PermissonDelegate {
                override fun onPermissionResult() {
                    pickImage()
                }
            })
        }
        findViewById<CardView>(R.id.cardSave).setOnClickListener { v: View? -> saveProfile() }
    }

    private fun saveProfile() {
        // Swaps the save label for the spinner; both callbacks below call hideUploadProgress to
        // swap it back.
        showUploadProgress()
        UserDataList.orCreateInstance!!.updateUser(
            userModel.userId,
            imageFile,
            imageRemoved,
            findViewById<EditText>(R.id.edtName).text.toString().trim(),
            findViewById<EditText>(R.id.edtBio).text.toString().trim(),
            this,
            object : ModelDelegate.LoginApiDelegate {
                override fun onLoginFailed() {
                    hideUploadProgress()
                    Utils.getInstance()!!
                        .showSnackBar(
                            findViewById<CardView>(R.id.cardSave),
                            "Failed to update profile"
                        )
                }

                override fun onLoginSuccess() {
                    hideUploadProgress()
                    if (!imageRemoved) {
                        imageFile
                    }
                    // LocalBroadcastManager delivers only to receivers inside this process; the
                    // screen closes after the broadcast.
                    val intent = Intent(Const.getInstance()!!.refreshUserDataAction)
                    LocalBroadcastManager.getInstance(this@EditProfileActivity)
                        .sendBroadcast(intent)

                    onBackPressed()
                }
            })
    }

    private fun hideUploadProgress() {
        // Reverses showUploadProgress: the spinner shrinks horizontally over 50 ms and, when that
        // ends, the save label grows back.
        findViewById<ProgressBar>(
            R.id.progressUploadUser
        ).animate().scaleX(0f).scaleX(0f).withEndAction(Runnable {
            findViewById<TextView>(R.id.txtSave).animate().scaleX(1f).scaleX(1f)
                .setDuration(50).start()
        }).setDuration(50).start()
    }

    private fun pickImage() {
        try {
            // pick an image from the external media store
            val captureIntent = Intent()
            captureIntent.data =
                Uri.parse("content://media/external/images/media")
            captureIntent.action = Intent.ACTION_PICK
            // If starting the picker throws, for example because no app handles ACTION_PICK, the
            // catch opens the internal image store with ACTION_VIEW. Both attempts use the same
            // request code, so onActivityResult handles either result. A toast appears only if
            // both fail.
            startActivityForResult(captureIntent, pickRequestCode)
        } catch (e: Exception) {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("content://media/internal/images/media")
                )
                startActivityForResult(intent, pickRequestCode)
            } catch (e1: Exception) {
                Utils.getInstance()!!
                    .showToast(
                        this,
                        "Your phone does not have any gallery APP, please download from play store"
                    )
            }
        }
    }

    private fun loadUserData() {
        // The row is chosen by the signed-in user type constant, not by an id.
        userModel = DatabaseHandler(this).getUserByFromType(Const.getInstance()!!.signedInUserType)
        // A name that is null, empty or the literal text "null" counts as empty. Otherwise the
        // cursor is placed after the last character, so for "Ann" the selection is 3.
        if (userModel.name != null
            && userModel.name!!.length > 0
            && !userModel.name.equals("null")
        ) {
            findViewById<EditText>(R.id.edtName).setText(
                Editable.Factory.getInstance()
                    .newEditable(userModel.name)
            )
            findViewById<EditText>(R.id.edtName).setSelection(userModel.name!!.length)
        } else {
            findViewById<EditText>(R.id.edtName).setText(Editable.Factory.getInstance()
                .newEditable(""))
        }
        // Bio follows the same empty rule as the name but keeps the default cursor position.
        if (userModel.bio != null
            && userModel.bio!!.length > 0
            && !userModel.bio.equals("null")
        ) {
            findViewById<EditText>(R.id.edtBio).setText(
                Editable.Factory.getInstance()
                    .newEditable(userModel.bio)
            )
        } else {
            findViewById<EditText>(R.id.edtBio).setText(Editable.Factory.getInstance()
                .newEditable(""))
        }
        // The picture address joins avatarFolder, a fixed path segment and avatarName. With no avatarName the
        // placeholder is shown and the remove controls are hidden, since there is nothing to
        // remove.
        if (userModel.avatarName != null && userModel.avatarName!!.length > 0) {
            Glide.with(this).load(
                userModel.avatarFolder + "40pc/" + userModel.avatarName
            ).apply(
                RequestOptions.circleCropTransform()
                    .placeholder(
                        R.drawable.ic_placeholder_user
                    ).error(R.drawable.ic_placeholder_user)
            ).into(findViewById<ImageView>(R.id.imgUserPic))
        } else {
            Glide.with(this).load(
                R.drawable.ic_placeholder_user
            ).apply(
                RequestOptions.circleCropTransform()
            ).into(findViewById<ImageView>(R.id.imgUserPic))
            findViewById<View>(R.id.viewLines).visibility = View.GONE
            findViewById<TextView>(R.id.txtRemove).visibility = View.GONE
        }
    }

    private fun showUploadProgress() {
        // The save label shrinks horizontally over 80 ms; when it finishes, the spinner grows to
        // full size on both axes over 80 ms.
        findViewById<TextView>(R.id.txtSave).animate().scaleX(0f).scaleX(0f)
            .withEndAction(Runnable {
                findViewById<ProgressBar>(R.id.progressUploadUser).animate()
                    .scaleX(1f).scaleY(1f).setDuration(80).start()
            }).setDuration(80).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the request code and a non-null Intent are checked; resultCode is not read.
        if (requestCode == pickRequestCode && data != null) {
            try {
                if (data.data != null) {
                    // Any exception while resolving the path or loading the preview is printed and
                    // leaves the earlier picture state unchanged.
                    val imagePath = Utils.getInstance()!!
                        .getPath(this, data.data!!)
                    val picked = File(imagePath)
                    // The picked file, the preview, the remove controls and the cleared removal
                    // flag apply only when the resolved path is an existing file; otherwise an
                    // earlier pick stays.
                    if (picked.exists()) {
                        imageFile = picked
                        Glide.with(this).load(
                            imageFile
                        ).apply(RequestOptions.circleCropTransform()).into(findViewById<ImageView>(R.id.imgUserPic))
                        imageRemoved = false
                        findViewById<View>(R.id.viewLines).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtRemove).visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow acts as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
