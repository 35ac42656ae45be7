package com.lanvovan.model

import java.io.Serializable

/**
 * Counts start at zero and replies start empty rather than null.
 */
class CommentModel : Serializable {
    var user: UserModel? = null
    var displayName: String? = null
    var text: String? = null
    var likes: Int = 0
    var dislikes: Int = 0
    var timestamp: Int = 0
    var replies = ArrayList<ReplyModel>()
    var isSelected: Boolean = false
}
