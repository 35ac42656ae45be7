/*
 * Runs the upload form: a grid of slots filled through the system picker, a category spinner
 * filled from the server, a title field and the upload card. arrSelectedMedia ends in one empty
 * slot unless all five slots hold files, and onActivityResult and removeMedia keep it that way.
 * pickPosition carries the tapped slot from pickMedia to the picker's result. uploadMedia checks
 * the form and builds one multipart request with a media[] part per file plus text fields. Every
 * file's ProgressRequestBody feeds a shared progress bar, and a failure restores the card and the
 * clear buttons.
 */
package com.lanvovan

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.renlevo.newvidlyKotlin.CustomRetrofitClasses.ProgressRequestBody
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.adapter.SpinAdapter
import com.lanvovan.adapter.UploadmediaAdapter
import com.lanvovan.model.CategoryModel
import com.lanvovan.model.UploadMediaModel
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.serviceHelper.ServiceHelper
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils
import kotlinx.android.synthetic.main.activity_upload.*
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Picks up to five files, a category and a title, and sends them to the server as one post.
 */
class UploadActivity : BaseActivity() {
    /**
     * UploadmediaAdapter receives this limit as well.
     */
    private val maxSelect = 5
    private val pickRequestCode = 102
    /**
     * This list is shared with UploadmediaAdapter, so every change here is followed by
     * notifyDataSetChanged.
     */
    private val arrSelectedMedia = ArrayList<UploadMediaModel>()
    private val categories = ArrayList<CategoryModel>()
    private lateinit var uploadAdapter: UploadmediaAdapter
    private lateinit var spinAdapter: SpinAdapter
    /** The slot the running pick fills. */
    private var pickPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The form starts with one empty slot to tap.
        arrSelectedMedia.add(UploadMediaModel())
        recyclerUploadMedia.layoutManager = GridLayoutManager(this, 3)
        uploadAdapter = UploadmediaAdapter(this, arrSelectedMedia, maxSelect, recyclerUploadMedia, object : ModelDelegate.ItemUploadClick {
            override fun onUploadClick(position: Int) {
                // Picking needs storage access, so if the user refuses, the picker never opens.
                requestPermission(object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() {
                        pickMedia(position)
                    }
                })
            }

            override fun onUploadRemove(position: Int) {
                removeMedia(position)
            }
        })
        recyclerUploadMedia.adapter = uploadAdapter

        spinAdapter = SpinAdapter(this, android.R.layout.simple_spinner_item, categories)
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCategory.adapter = spinAdapter
        // The !! throws if GetCategoryList.instance is null. A successful fetch replaces the
        // spinner's whole list.
        GetCategoryList.instance!!.fetchCategories(object : ModelDelegate.ApiDelegate<CategoryModel> {
            override fun onSuccess(items: ArrayList<CategoryModel>, totalPages: Int) {
                categories.clear()
                // "Home" (homeCategoryId) is the feed of every category, not one a post can go to.
                categories.addAll(items.filter { it.id != Const.instance.homeCategoryId })
                spinAdapter.notifyDataSetChanged()
            }

            override fun onError(message: String) {
                Utils.instance.showToast(this@UploadActivity, message)
            }
        })
        cardUpload.setOnClickListener { uploadMedia() }
    }

    private fun pickMedia(position: Int) {
        pickPosition = position
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(intent, pickRequestCode)
        } catch (e: ActivityNotFoundException) {
            // This is thrown when no app handles the picker intent.
            Utils.instance.showToast(this, "Your phone does not have any gallery APP, please download from play store")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A pickPosition past the list, such as one left after a slot was removed while the picker
        // was open, is dropped.
        if (requestCode != pickRequestCode || resultCode != Activity.RESULT_OK || uri == null || pickPosition >= arrSelectedMedia.size) return
        // getPath may copy the content into the cache folder, so the path can point there.
        val path = Utils.instance.getPath(this, uri)
        if (path == null || !File(path).exists()) {
            Utils.instance.showToast(this, "Unable to read the selected file")
            return
        }
        val file = File(path)
        // An unknown MIME type becomes "", which leaves the decision to the extension.
        val mime = contentResolver.getType(uri) ?: ""
        val extension = file.extension.lowercase()
        val model = arrSelectedMedia[pickPosition]
        model.file = file
        model.hasFile = true
        // For example, a .MOV file with no MIME type is a video, a file of type image/gif is a
        // GIF, and anything else is an image.
        model.mediaType = when {
            mime.startsWith("video/") || extension in listOf("mp4", "3gp", "mkv", "webm", "mov") -> Const.instance.videoMediaType
            mime == "image/gif" || extension == "gif" -> Const.instance.gifMediaType
            else -> Const.instance.imageMediaType
        }
        // An empty slot is added only when the filled slot was the last one and fewer than
        // maxSelect exist. For example, filling [a, empty] gives [a, b, empty], while replacing a
        // file in a middle slot adds nothing.
        if (arrSelectedMedia.size < maxSelect && arrSelectedMedia.last().hasFile) arrSelectedMedia.add(UploadMediaModel())
        uploadAdapter.notifyDataSetChanged()
    }

    private fun removeMedia(position: Int) {
        if (position >= arrSelectedMedia.size) return
        arrSelectedMedia.removeAt(position)
        // Removing a file from five full slots leaves four files plus a new empty slot. Removing
        // the empty slot from [a, empty] brings the empty slot back.
        if (arrSelectedMedia.isEmpty() || arrSelectedMedia.last().hasFile) arrSelectedMedia.add(UploadMediaModel())
        uploadAdapter.notifyDataSetChanged()
    }

    /**
     * Each value is sent as a plain multipart form field.
     */
    private fun createTextBody(text: String): RequestBody = RequestBody.create(MultipartBody.FORM, text)

    private fun uploadMedia() {
        // Empty slots are left out.
        val selected = arrSelectedMedia.filter { it.hasFile && it.file != null }
        // The cast gives null when nothing is selected, for example before the categories arrive.
        val category = spinnerCategory.selectedItem as CategoryModel?
        val title = edtTitle.text.toString().trim()
        if (selected.isEmpty() || category == null || title.isEmpty()) {
            // Only the first missing input is named, checked in the order media, category, title.
            Utils.instance.showSnackBar(cardUpload, if (selected.isEmpty()) "Please select media"
                else if (category == null) "Please select a category" else "Please add title")
            return
        }
        // The signed-in user's token goes with the post, and an absent token is sent as "".
        val userModel = DatabaseHandler(this).getUserByFromType(Const.instance.signedInUserType)
        val parts = ArrayList<MultipartBody.Part>()
        for (model in selected) {
            // Progress is reset so that a retry after a failure starts from 0.
            model.progress = 0f
            val fileBody = ProgressRequestBody(
                model.file!!,
                if (model.mediaType == Const.instance.videoMediaType) "video" else "image",
                object : ProgressRequestBody.UploadCallbacks {
                    // The bar shows the mean progress of all files.
                    override fun updateProgress(progress: Int) {
                        model.progress = progress.toFloat()
                        // For example, two files at 100 and 40 show 70.
                        progressUpload.progress = (selected.sumOf { it.progress.toDouble() } / selected.size).toInt()
                    }
                })
            // Every file is a part under the same field name, media[].
            parts.add(MultipartBody.Part.createFormData("media[]", model.file!!.name, fileBody))
        }
        val paramMapDetails = HashMap<String, RequestBody>()
        paramMapDetails["token"] = createTextBody(ServiceHelper.instance.show())
        paramMapDetails["user_token"] = createTextBody(userModel.token ?: "")
        paramMapDetails["title"] = createTextBody(title)
        paramMapDetails["category"] = createTextBody(category.id.toString())
        // The post takes the type of its first file.
        paramMapDetails["type"] = createTextBody(
            when (selected[0].mediaType) {
                // For example, a video followed by two images is sent as Video.
                Const.instance.videoMediaType -> "Video"
                Const.instance.gifMediaType -> "GIF"
                else -> "Image"
            }
        )

        // The clear buttons and upload card are hidden while the request runs, and uploadFailed
        // restores them.
        uploadAdapter.hideClearButtons()
        cardUpload.visibility = View.GONE
        progressUpload.progress = 0
        progressUpload.visibility = View.VISIBLE
        ServiceHelper.instance.retrofit.create(ServiceHelper.UploadMediaService::class.java)
            .uploadMedia(parts, paramMapDetails).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    var status = false
                    try {
                        // Success needs a body that parses as JSON with status true. A missing
                        // body or bad JSON throws, is caught, and counts as a failure.
                        status = JSONObject(response.body()!!.string()).optBoolean("status")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (status) {
                        Utils.instance.showToast(this@UploadActivity, "Uploaded successfully")
                        finish()
                    } else uploadFailed()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // A network failure is shown the same way as an upload the server refused.
                    uploadFailed()
                }
            })
    }

    /**
     * Returns the form to its state before uploadMedia, so the user can retry with the same files.
     */
    private fun uploadFailed() {
        progressUpload.visibility = View.GONE
        cardUpload.visibility = View.VISIBLE
        uploadAdapter.showClearButtons()
        Utils.instance.showSnackBar(cardUpload, "Upload failed, please try again")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
