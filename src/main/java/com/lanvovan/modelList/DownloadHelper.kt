/*
 * Downloads the media clips of a LanvovanMediaModel into a folder on external storage, and lists
 * the files already saved there. download either fetches one clip at a given position or, in
 * sequence mode, walks clipIndex through every file name, with resumeDownloads and startDownloadAt
 * calling each other after each clip is saved, skipped or cancelled. Each clip is fetched into a
 * .temp subfolder and then renamed into the media folder under a name that holds the id and media
 * type, which getDownloadedMediaFiles parses back into models on a background task. currentMediaId
 * and clipIndex live on the shared singleton, so every caller sees the same download state.
 */
package com.lanvovan.modelList

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Environment
import app.hashtag.utils.MyPrefrance
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.downloader.Progress
import com.facebook.FacebookSdk
import com.lanvovan.R
import com.lanvovan.commanDialogs
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.serviceHelper.ModelDelegate.ApiDelegate
import com.lanvovan.serviceHelper.ModelDelegate.DownloadDelegate
import com.lanvovan.utils.Const
import java.io.File
import java.util.Arrays
import java.util.Comparator

class DownloadHelper {
    /**
     * Id of the model whose download has started, or -1 when idle. The start listener sets it, and
     * error and completion reset it. startDownloadAt uses it to refuse overlapping downloads.
     */
    var currentMediaId = -1
        private set
    /**
     * Id returned by PRDownloader.download for the latest request; the shown code only stores it.
     */
    private var downloadId = 0
    /**
     * Index of the next clip in sequence mode. The progress listener also reads it to scale
     * progress across all clips.
     */
    var clipIndex = 0

    private fun resumeDownloads(context: Context, lanvovanMediaModel: LanvovanMediaModel, type: Int,
                                downloadDelegate: DownloadDelegate
    ) {
        // In sequence mode clipIndex is the index of the next clip. Once it reaches the file
        // count, every clip has been handled and completion is reported with a null file.
        if (lanvovanMediaModel.fileNames.size > clipIndex) {
            startDownloadAt(context, lanvovanMediaModel, type, clipIndex, downloadDelegate)
        } else {
            downloadDelegate.onDownloadComplete(false, null, lanvovanMediaModel)
        }
    }

    private fun startDownloadAt(context: Context, lanvovanMediaModel: LanvovanMediaModel, type: Int,
                                clipPosition: Int, downloadDelegate: DownloadDelegate
    ) {
        // A repeated request for the media already downloading is ignored silently. A request for
        // a different media while one is active gets status true, and nothing starts.
        if (currentMediaId == lanvovanMediaModel.id) {
            return
        } else if (currentMediaId != -1) {
            downloadDelegate.onDownloadStatus(true, lanvovanMediaModel)
            return
        }
        // PRDownloader is initialized on every call, with its database enabled, before any request
        // is built.
        val config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build()
        PRDownloader.initialize(FacebookSdk.getApplicationContext(), config)
        // The folder path and file name are joined with no separator, so folderPaths entries must
        // end with one.
        val fileUrl = lanvovanMediaModel.folderPaths[clipPosition] + lanvovanMediaModel.fileNames[clipPosition]
        val path = File(Environment.getExternalStorageDirectory().toString() + File.separator + context.resources.getString(R.string.dir_name))
        if (!path.exists()) path.mkdir()
        val tempDir = File(path, "/.temp")
        // An existing temp folder is wiped and recreated, so partial files from earlier runs are
        // gone before this download writes there.
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
            tempDir.mkdir()
        }
        // Saved name format: id__mediaType&_&name
        val fileName =
                lanvovanMediaModel.id.toString() + "__" + lanvovanMediaModel.mediaTypes[clipPosition] + "&_&" + lanvovanMediaModel.fileNames[clipPosition]
        val savedFile = File(path, fileName)
        // The file name is built from file name and media type values, so a name that would resolve
        // outside the media folder or the temp folder is refused.
        if (!isInside(path, savedFile) || !isInside(tempDir, File(tempDir, fileName))) {
            downloadDelegate.onDownloadStatus(false, lanvovanMediaModel)
            return
        }
        // If the clip is already saved, it is not fetched again. Sequence mode moves on to the
        // next clip, while single mode reports completion with true, unlike the false sent after a
        // fresh download.
        if (savedFile.exists()) {
            if (type == Const.instance!!.sequenceDownloadType) {
                clipIndex++
                resumeDownloads(context, lanvovanMediaModel, type, downloadDelegate)
            } else downloadDelegate.onDownloadComplete(true, savedFile, lanvovanMediaModel)
            return
        }
        // The clip downloads into the temp folder under its final name and is moved into the media
        // folder only on completion.
        downloadId = PRDownloader.download(fileUrl, tempDir.absolutePath, fileName)
                .build()
                .setOnStartOrResumeListener { currentMediaId = lanvovanMediaModel.id }
                .setOnPauseListener { }
                .setOnCancelListener(object : OnCancelListener {
                    override fun onCancel() {
                        // In sequence mode a cancelled clip is skipped and the next one is tried.
                        // In single mode cancellation is reported as a failed status.
                        if (type == Const.instance!!.sequenceDownloadType) {
                            clipIndex++
                            resumeDownloads(context, lanvovanMediaModel, type,
                                    downloadDelegate)
                        } else downloadDelegate.onDownloadStatus(false, lanvovanMediaModel)
                    }
                })
                .setOnProgressListener(object : OnProgressListener {
                    override fun onProgress(progress: Progress?) {
                        if (progress != null) {
                            // For a clip sequence, progress spans all clips. With 3 fileNames,
                            // clipIndex 1 and the current clip at 50%, the result is (50 + 100) /
                            // 3 = 50%.
                            var progressPercent = (progress.currentBytes * 100 / progress.totalBytes).toFloat()
                            if (type == Const.instance!!.sequenceDownloadType) {
                                progressPercent += if (clipIndex != 0) clipIndex * 100 else 0
                                progressPercent = progressPercent / lanvovanMediaModel.fileNames.size
                                downloadDelegate.onProgress(progressPercent,
                                        lanvovanMediaModel)
                            } else downloadDelegate.onProgress(progressPercent,
                                    lanvovanMediaModel)
                        }
                    }
                })
                .start(object : OnDownloadListener {
                    override fun onError(error: com.downloader.Error?) {
                        currentMediaId = -1
                        downloadDelegate.onDownloadStatus(false, lanvovanMediaModel)
                    }

                    override fun onDownloadComplete() {
                        // This is reset first, so the busy check in startDownloadAt doesn't reject
                        // the next clip of a sequence.
                        currentMediaId = -1
                        // Each finished download adds one to the stored share download count
                        // before the share dialog check runs.
                        MyPrefrance.instance!!.putInt(MyPrefrance.instance!!.shareDownloadCount, MyPrefrance.instance!!.getInt(MyPrefrance.instance!!.shareDownloadCount) + 1)
                        commanDialogs(context).checkShareDialog()
                        val tempFile = File(tempDir, fileName)

                        // The temp file is moved into place and scanned so the media scanner picks
                        // it up, then the extra download API is called. Sequence mode goes on to
                        // the next clip, single mode reports completion. A missing temp file is
                        // reported as a failed status.
                        if (tempFile.exists()) {
                            tempFile.renameTo(savedFile)
                            MediaScannerConnection.scanFile(context, arrayOf(savedFile.absolutePath), null) { _, _ -> }
                            ExtraApiList.instance!!.callExtraApi(lanvovanMediaModel, Const.instance!!.downloadRequest)
                            if (type == Const.instance!!.sequenceDownloadType) {
                                clipIndex++
                                resumeDownloads(context, lanvovanMediaModel, type, downloadDelegate)
                            } else {
                                downloadDelegate.onDownloadComplete(false, savedFile, lanvovanMediaModel)
                            }
                        } else {
                            downloadDelegate.onDownloadStatus(false, lanvovanMediaModel)
                        }
                    }
                })
    }

    /**
     * Canonical paths resolve ".." parts, so a name such as "../x" lands outside base and is
     * refused. The added separator stops a sibling such as "/media2/x" from matching base
     * "/media", and base itself never counts as inside.
     */
    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * Sequence mode restarts at clip 0 and ignores clipPosition. Other types fetch only the clip
     * at clipPosition.
     */
    fun download(context: Context, lanvovanMediaModel: LanvovanMediaModel, type: Int, clipPosition: Int, apiDelegate: DownloadDelegate
    ) {
        if (type == Const.instance!!.sequenceDownloadType) {
            clipIndex = 0
            resumeDownloads(context, lanvovanMediaModel, type, apiDelegate)
        } else startDownloadAt(context, lanvovanMediaModel, type, clipPosition, apiDelegate)
    }

    /**
     * Files are read on an AsyncTask, and the results reach apiDelegate in onPostExecute.
     * apiDelegate must be non-null, because onPostExecute dereferences it with !!.
     */
    fun getDownloadedMediaFiles(context: Context, apiDelegate: ApiDelegate<LanvovanMediaModel>?) {
        val downloadedMedia = ArrayList<LanvovanMediaModel>()
        val getDownloadedMediaTask: AsyncTask<Void, Void, Void> = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                val path = Environment.getExternalStorageDirectory().toString() + File.separator + context.resources.getString(R.string.dir_name)

                val dir = File(path)
                if (dir.exists()) {
                    val fileList = dir.listFiles()
                    // A missing, empty or unreadable folder leaves the list empty, so
                    // onPostExecute reports the error message.
                    if (fileList == null || fileList.size == 0) {
                        return null
                    }

                    // Newest files first
                    Arrays.sort(fileList, Comparator<File> { f1, f2 ->
                        if (f1.lastModified() > f2.lastModified()) return@Comparator -1
                        // The comparator returns -1 when f1 is newer, so later files sort earlier.
                        if (f1.lastModified() < f2.lastModified()) 1 else 0
                    })
                    for (i in fileList.indices) {
                        if (fileList[i].exists() && !fileList[i].isDirectory) {
                            // Each model holds a single file, which serves as both its media and
                            // its thumbnail.
                            val model = LanvovanMediaModel(Const.instance!!.playableStatus)
                            model.folderPaths.add(dir.absolutePath + "/")
                            model.fileNames.add(fileList[i].name)
                            model.thumbFolders.add(dir.absolutePath + "/")
                            model.thumbNames.add(fileList[i].name)

                            val text = fileList[i].name
                            var savedId = ""
                            var savedMediaType = ""
                            if (text.contains("__")) {
                                // The id is the text before the first "__". For "12__3&_&a.jpg"
                                // the id is "12" and the media type is "3".
                                savedId = text.substring(0, text.indexOf("__"))
                            }

                            try {
                                if (text.contains("&_&")) {
                                    // The media type sits between "__" and the last "&_&", matching
                                    // the saved name format. A parse failure is caught, which
                                    // leaves mediaTypes empty.
                                    savedMediaType = text.substring(text.indexOf("__") + 2, text.lastIndexOf("&_&"))
                                    model.mediaTypes.add(Integer.parseInt(savedMediaType))
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // A name without the "__" separator (a file the app did not save) keeps
                            // the default id rather than ending the listing.
                            model.id = savedId.toIntOrNull() ?: model.id
                            val options = BitmapFactory.Options()
                            // With inJustDecodeBounds set, only the dimensions are read and no
                            // pixels are loaded. A file that can't be decoded leaves outHeight and
                            // outWidth at -1.
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFile(fileList[i].absolutePath, options)
                            model.height = options.outHeight
                            model.width = options.outWidth
                            model.heights.add(options.outHeight)
                            model.widths.add(options.outWidth)
                            downloadedMedia.add(model)
                        }

                    }

                }
                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                // This runs on the main thread. A non-empty list goes to onSuccess with its size
                // as the count, and an empty one gets the retry error message.
                if (downloadedMedia.size > 0) {
                    apiDelegate!!.onSuccess(downloadedMedia, downloadedMedia.size)
                } else {
                    apiDelegate!!.onError(Const.instance!!.errorRetryMessage)
                }
            }
        }

        getDownloadedMediaTask.execute()
    }

    companion object {
        @Volatile
        var instance: DownloadHelper? = null
            get() {
                // The instance is created lazily with double-checked locking. @Volatile makes the
                // new instance visible to other threads, and the private setter leaves creation to
                // this getter.
                if (field == null) {
                    synchronized(DownloadHelper::class.java) { if (field == null) instance = DownloadHelper() }
                }
                return field
            }
            private set
    }
}
