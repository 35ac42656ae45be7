/*
 * Gives subclasses one call, requestPermission, which checks both storage permissions and asks
 * only for the missing ones. When none are missing, it answers the delegate at once. Otherwise the
 * delegate waits in permissionDelegate until onRequestPermissionsResult brings the system's
 * answer.
 */
package com.lanvovan

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanvovan.serviceHelper.ModelDelegate

/**
 * The screens that read or write media files extend this; requestPermission asks for storage
 * access where it is missing and answers the delegate once it is granted.
 */
open class BaseActivity : AppCompatActivity() {
    private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * A result with any other request code is ignored here.
     */
    private val permissionRequestCode = 1001
    private var permissionDelegate: ModelDelegate.PermissonDelegate? = null

    fun requestPermission(delegate: ModelDelegate.PermissonDelegate) {
        val missing = storagePermissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            delegate.onPermissionResult()
            return
        }
        // A second request made before the answer replaces the waiting delegate, so only the
        // latest one is answered.
        permissionDelegate = delegate
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), permissionRequestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) return
        val delegate = permissionDelegate
        // The delegate is cleared before answering, so a later result cannot call it a second
        // time.
        permissionDelegate = null
        // A refusal leaves the delegate unanswered, so nothing that needs the files runs.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            delegate?.onPermissionResult()
        }
    }
}
