/*
 * A scan callback for deleted files that does nothing when the scan completes.
 */
package app.renlevo.newvidlyKotlin.adapter

import android.media.MediaScannerConnection
import android.net.Uri

internal object DeleteScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {}
}
