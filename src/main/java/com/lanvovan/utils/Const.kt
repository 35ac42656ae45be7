/*
 * Holds app-wide settings and magic values in one lazily created singleton. These are string keys
 * for intent extras and broadcast actions, negative integer codes for list types, requests and
 * share targets, and small positive codes for media types, intervals and auto-play options. A few
 * mutable fields are also set at runtime. Callers reach the object through instance or
 * getInstance() and all read or write that same object.
 */
package com.lanvovan.utils

class Const {
    companion object {

        @Volatile
        private var shared: Const? = null
        val instance get() = getInstanceOrCreate()!!
        @JvmName("instanceOf") fun getInstance() = getInstanceOrCreate()!!

        fun getInstanceOrCreate(): Const? {

            // Double-checked locking: the second null test inside the lock stops two threads that
            // both saw null from each creating an instance, and @Volatile publishes the stored
            // reference to other threads.
            if (shared == null) synchronized(Const::class.java) {
                if (shared == null) shared = Const()
            }

            return shared
        }
    }

    /**
     * Mutable shared state: a write by any holder of the singleton is what every other caller
     * reads next from the same object.
     */
    var updateAvailable = false
    var instagramName:String?=null
    var facebookUrl:String?=null
    var pageCount = 0

    val errorRetryMessage = "Please try again later"
    val noDataMessage = "No data found!"
    val extraUserInfo = "extra_user_info"
    val extraFromIdentityer = "extra_from_identityer"
    val extraCommentModel="extra_comment_model"
    val extraLanvovanMediaModel="extra_lanvovan_media_model"
    val extraCommentCount="extra_comment_count"
    val extraMediaId="extra_media_id"
    val extraIsFromLogin="extra_is_from_login"
    val extraPageValue="extra_page_value"
    val extraTitle="extra_title"

    /**
     * No negative code in this group is repeated, so each one names a single meaning. Several are
     * var, though, and can be reassigned at runtime.
     */
    val homeCategoryId = -1
    var playableStatus = -2
    var downloadOnlyCode = -3
    var dislikedType= -4
    var likedType= -5
    var savedType= -6
    var postsType= -7
    val historyType= -8
    val likeRequest= -9
    val dislikeRequest= -10
    val viewRequest= -23
    val downloadRequest= -24
    var signedInUserType = -11
    val whatsAppShareCode = -12
    val instagramShareCode = -13
    val facebookShareCode = -14
    val shareAllCode = -15
    var sharePanelCode = -16
    var sequenceDownloadType = -17
    var singleDownloadType= -18
    val openDetailCode= -20
    val refreshCommentCountCode= -21
    val refreshLikesCode= -22
    /**
     * Media type codes 1 to 3 use the same numbers as the interval and auto-play constants below,
     * so compare them only within their own group.
     */
    val imageMediaType = 2
    val gifMediaType= 1
    val videoMediaType= 3

    val pageSize= 20

    /*---------------------- intent filter  action  --------------------------*/
    val refreshUserDataAction = "brodcast_refrash_user_data"
    /**
     * Broadcast action strings must match exactly between the sender and the receiver's intent
     * filter.
     */
    val refreshCommentCountAction = "brodcast_refrash_comment_count"
    val refreshReplyDataAction = "brodcast_refrash_reply_data"
    val refreshCommentCountListAction = "brodcast_refrash_comment_count_at_list"

    val noUserId = -987
    val appReviewText ="Most entertaining app  "
    val helpUrl ="http://links.example/videos"
    val intervalTwo = 2
    val intervalOne = 1
    val intervalThree = 3
    val autoPlayWifiOnly= 1
    val autoPlayNever= 2
    val autoPlayAlways= 3
    val autoPlayVideoOption= 1
    val autoPlayGifOption= 2
}
