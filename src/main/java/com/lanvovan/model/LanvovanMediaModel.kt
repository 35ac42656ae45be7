/*
 * Serializable record of one media post: author, title, description, counters, server status,
 * lists of file names, folders, thumbnails, media types and dimensions, plus local download state.
 */
package com.lanvovan.model

import java.io.Serializable

class LanvovanMediaModel : Serializable {
    var fileNames = ArrayList<String>()
    var owner: UserModel? = null
    var title: String? = null
    var description: String? = null
    var fileSize: Long = 0
    var likes: Long = 0
    var thumbFolders = ArrayList<String>()
    var serverStatus: Int = 0
    var width: Int = 0
    var height: Int = 0
    var id: Int = 0
    var dislikes: Int = 0
    var commentCount: Int = 0
    var folderPaths = ArrayList<String>()
    var isDownloading: Boolean = false
    var downloadProgress: Float = 0f
    var thumbNames = ArrayList<String>()
    /**
     * mediaTypes, widths and heights are val, so their contents can change but the lists
     * themselves cannot be replaced.
     */
    val mediaTypes = ArrayList<Int>()
    val widths = ArrayList<Int>()
    val heights = ArrayList<Int>()
    var status: Int = 0

    constructor()

    /**
     * Builds a model carrying only a status, with every other field at its default.
     */
    constructor(status: Int) {
        this.status = status
    }

}
