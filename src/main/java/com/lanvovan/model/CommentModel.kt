/*
 * Serializable record of one comment, its author and its replies; fields default to null, zero,
 * empty or false.
 */
package com.lanvovan.model

import java.io.Serializable

class CommentModel : Serializable {
    var user: UserModel? = null
    var createdAt: String? = null
    var text: String? = null
    var id: Int = 0
    var mediaId: Int = 0
    var replyCount: Int = 0
    var replies = ArrayList<ReplyModel>()
    var isPending: Boolean = false
}
