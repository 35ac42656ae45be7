/*
 * Collects stateless helpers behind one shared instance: toasts and snack bars, dp conversion,
 * hiding the keyboard, sharing a file to a chosen app, relative time text, resolving a picked Uri
 * to a readable path, and the device name. UploadActivity uses getPath to turn a picked content
 * Uri into a File. shareVideo accepts the same Const share codes that the players report.
 */
package com.lanvovan.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Small UI and file helpers shared by the screens, reached as Utils.instance or Utils.getInstance().
 */
class Utils {
    companion object {
        val instance = Utils()
        /**
         * Java sees this method as instanceOf, because getInstance is already the getter of
         * instance.
         */
        @JvmName("instanceOf") fun getInstance() = instance
    }

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showSnackBar(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * With no view (no focused view, say) there is nothing to anchor the bar to, so nothing shows.
     */
    fun showSnackBarWithAction(view: View?, text: String, actionText: String, indefinite: Boolean, listener: View.OnClickListener) {
        if (view == null) return
        Snackbar.make(view, text, if (indefinite) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
            .setAction(actionText, listener).show()
    }

    /**
     * Uses the system display density: 8 dp at density 2.75 gives 22 px.
     */
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view only supplies the window token, so any view in the window works.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Sends the file to WhatsApp, Instagram or Facebook for their share codes, and through the
     * system chooser for any other code. ApplicationClass's VM policy lets a file Uri leave the app.
     */
    fun shareVideo(activity: Activity, file: File, code: Int) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val c = Const.instance
        val target = when (code) {
            c.whatsAppShareCode -> "com.whatsapp"
            c.instagramShareCode -> "com.instagram.android"
            c.facebookShareCode -> "com.facebook.katana"
            else -> null
        }
        // A target package that is not installed throws ActivityNotFoundException, which shows as
        // a toast.
        try {
            if (target == null) activity.startActivity(Intent.createChooser(intent, "Share via"))
            else activity.startActivity(intent.setPackage(target))
        } catch (e: ActivityNotFoundException) {
            showToast(activity, "App not installed")
        }
    }

    /**
     * created_at comes from the server as "yyyy-MM-dd HH:mm:ss" in UTC. A missing or unreadable
     * value gives "".
     */
    fun getTimeAgo(time: String?): String {
        if (time == null) return ""
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val date = try { format.parse(time) } catch (e: ParseException) { null } ?: return ""
        // A time in the future gives negative seconds and falls into "just now".
        val seconds = (System.currentTimeMillis() - date.time) / 1000
        val (count, unit) = when {
            seconds < 60 -> return "just now"
            seconds < 3600 -> seconds / 60 to "minute"
            seconds < 86400 -> seconds / 3600 to "hour"
            // For example, 90,000 s is 1 day, and 5,000,000 s is about 57 days, which gives 1
            // month.
            seconds < 30 * 86400L -> seconds / 86400 to "day"
            seconds < 365 * 86400L -> seconds / (30 * 86400L) to "month"
            else -> seconds / (365 * 86400L) to "year"
        }
        // The plural is used only above one: 1 hour ago, 2 hours ago.
        return "$count $unit${if (count > 1) "s" else ""} ago"
    }

    /**
     * A file Uri gives its path. A content Uri gives the media store's file path where it names a
     * readable one, otherwise a copy of its content in the cache folder. Null when nothing reads.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, true)) return uri.path
        var name: String? = null
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val data = if (dataIndex >= 0) cursor.getString(dataIndex) else null
                    // When DATA is missing or unreadable, DISPLAY_NAME is kept to name the copy.
                    if (data != null && File(data).canRead()) return data
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)
                }
            }
        } catch (e: Exception) {
            // A failing query still falls through to the copy.
            e.printStackTrace()
        }
        // Taking .name keeps only the last path component. A copy with the same name overwrites
        // the earlier one.
        val copy = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: "picked").name)
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { copy.outputStream().use { out -> it.copyTo(out) } }
        return copy.path
    }

    fun getDeviceName(): String {
        val model = Build.MODEL ?: ""
        // For example, manufacturer "acme" with model "X1" gives "Acme X1", while a model that
        // already starts with the manufacturer is returned alone.
        return if (model.startsWith(Build.MANUFACTURER ?: "", true)) model
        else Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + model
    }
}
