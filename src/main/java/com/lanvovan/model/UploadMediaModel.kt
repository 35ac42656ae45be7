/*
 * Tracks one item to upload: its file, media type, offset, progress and attempt count.
 */
package com.lanvovan.model

import com.lanvovan.utils.Const
import java.io.File

class UploadMediaModel {
    var mediaType: Int
    var offset: Int = 0
    var isEnabled: Boolean = false
    var threshold: Float = 0.1f
    var progress: Float = 0f
    var attempts: Int = 0
    var file: File? = null
    var hasFile:Boolean = false

    /**
     * Every new instance starts as an enabled image upload; construction throws if
     * Const.getInstance() returns null.
     */
    init {
        mediaType = Const.getInstance()!!.imageMediaType
        isEnabled = true
    }
}
