/*
 * Streams a file as an OkHttp request body and reports upload percentage to a listener. writeTo
 * copies the file into the sink chunk by chunk. After each chunk it posts a ProgressUpdater to the
 * main looper, which turns the running byte count into a percentage for UploadCallbacks.
 * contentLength is the file size, the same total used for the percentage.
 */
package app.renlevo.newvidlyKotlin.CustomRetrofitClasses

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody : RequestBody {
    private val file: File
    private val contentType: String
    private val listener: UploadCallbacks

    interface UploadCallbacks {
        fun updateProgress(progress: Int)
    }

    constructor(file: File, contentType: String, listener: UploadCallbacks) {
        this.file = file
        this.contentType = contentType
        this.listener = listener
    }

    override fun contentType(): MediaType? {
        return MediaType.parse(contentType + "/*")
    }

    override fun contentLength(): Long {
        return file.length()
    }

    /**
     * Progress Updater
     */
    private inner class ProgressUpdater : Runnable {
        private val bytesRead: Long
        private val totalBytes: Long

        constructor(bytesRead: Long, totalBytes: Long) {
            this.bytesRead = bytesRead
            this.totalBytes = totalBytes
        }

        override fun run() {
            // Multiplying before dividing keeps integer precision: 1024 of 10240 bytes gives
            // 102400 / 10240 = 10.
            listener.updateProgress((100 * bytesRead / totalBytes).toInt())
        }
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // The file is sent in 2048-byte chunks. Each progress value is posted after its chunk is
        // written, so the last one reports 100. For a 10240-byte file, the third chunk reports
        // 100 * 6144 / 10240 = 60.
        val fileLength = file.length()
        val buffer = ByteArray(bufferSize)
        val `in` = FileInputStream(file)
        try {
            var read: Int
            // Posting to the main looper makes updateProgress run on the main thread rather than
            // on the thread writing the body.
            val handler = Handler(Looper.getMainLooper())
            var uploaded = 0L
            while (`in`.read(buffer).also { read = it } != -1) {
                uploaded += read.toLong()
                sink.write(buffer, 0, read)
                handler.post(ProgressUpdater(uploaded, fileLength))
            }
        } finally {
            // The stream is closed even when a sink write throws.
            `in`.close()
        }
    }

    companion object {
        private var bufferSize = 2048
    }
}
