package com.lanvovan.utils

/**
 * Shared holder for session state and fixed keys, reached through getInstanceOrCreate so callers
 * read the same fields.
 */
class Const {
    companion object {

        @Volatile
        private var shared: Const? = null
        val instance get() = getInstanceOrCreate()!!
        @JvmName("instanceOf") fun getInstance() = getInstanceOrCreate()!!

        fun getInstanceOrCreate(): Const? {

            if (shared == null) synchronized(Const::class.java) {
                if (shared == null) shared = Const()
            }

            return shared
        }
    }

    /**
     * These fields are mutable on the shared instance, so a change made by one caller is seen by
     * every other caller.
     */
    var loggedIn = false
    var pendingMessage:String?=null
    var lastMessage:String?=null
    var pageCount = 0

    val errorRetryMessage = "Please try again later"
    val noDataMessage = "No data found!"
    /**
     * Intent extra keys: sender and receiver must use the same string, otherwise the lookup finds
     * nothing and returns null or the default.
     */
    val extraUserInfo = "extra_user_info"
    val extraFromIdentityer = "extra_from_identityer"
    val extraCommentModel="extra_comment_model"
    val extraLanvovanMediaModel="extra_lanvovan_media_model"
    val extraCommentCount="extra_comment_count"
    val extraMediaId="extra_media_id"
    val extraIsFromLogin="extra_is_from_login"
    val extraPageValue="extra_page_value"
    val extraTitle="extra_title"

    val codeMinusOne = -1
    var codeMinusTwo = -2
    var codeMinusThree = -3
    var codeMinusFour= -4
    var codeMinusFive= -5
    var codeMinusSix= -6
    var codeMinusSeven= -7
    val codeMinusEight= -8
    val codeMinusNine= -9
    val codeMinusTen= -10
    val codeMinusTwentyThree= -23
    val codeMinusTwentyFour= -24
    var codeMinusEleven = -11
    val codeMinusTwelve = -12
    val codeMinusThirteen = -13
    val codeMinusFourteen = -14
    val codeMinusFifteen = -15
    var codeMinusSixteen = -16
    var codeMinusSeventeen = -17
    var codeMinusEighteen= -18
    val codeMinusTwenty= -20
    val codeMinusTwentyOne= -21
    val codeMinusTwentyTwo= -22
    val codeTwo = 2
    val codeOne= 1
    val codeThree= 3

    val twentyValue= 20

    /*---------------------- intent filter  action  --------------------------*/
    val refreshUserDataAction = "brodcast_refrash_user_data"
    /**
     * Receivers match action strings exactly, spelling included; changing the text stops delivery
     * to receivers registered with the old value.
     */
    val refreshCommentCountAction = "brodcast_refrash_comment_count"
    val refreshReplyDataAction = "brodcast_refrash_reply_data"
    val refreshCommentCountListAction = "brodcast_refrash_comment_count_at_list"

    val codeMinusNineEightySeven = -987
    val appReviewText ="Most entertaining app  "
    val helpUrl ="http://links.example/videos"
    val intervalTwo = 2
    val intervalOne = 1
    val intervalThree = 3
    val sortOne= 1                              // same value as sortOneAlt
    val sortTwo= 2
    val sortOneAlt= 1
    val sortTwoAlt= 2
}
