package com.lanvovan.model

import java.io.Serializable

class LanvovanMediaModel : Serializable {
    var tags = ArrayList<String>()
    var owner: UserModel? = null
    var title: String? = null
    var thumbnail: String? = null
    var fileSize: Long = 0
    var duration: Long = 0
    var genres = ArrayList<String>()
    var category: Int = 0
    var width: Int = 0
    var height: Int = 0
    var position: Int = 0
    var viewCount: Int = 0
    var rating: Int = 0
    var subtitles = ArrayList<String>()
    var published: Boolean = false
    var ratio: Float = 0f
    var keywords = ArrayList<String>()
    /**
     * These lists are val: the reference is fixed but contents may change.
     */
    val timestamps = ArrayList<Int>()
    val scores = ArrayList<Int>()
    val ranks = ArrayList<Int>()
    var status: Int = 0

    /**
     * The no-argument form leaves status at 0; the other sets it.
     */
    constructor()

    constructor(status: Int) {
        this.status = status
    }

}
