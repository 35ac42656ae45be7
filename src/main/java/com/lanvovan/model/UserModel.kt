/*
 * Serializable user profile: id, bio, social id, name, avatar location, token and email.
 */
package com.lanvovan.model

import com.lanvovan.utils.Const
import java.io.Serializable

class UserModel : Serializable {
    /**
     * Defaults to the noUserId value from Const; construction throws if Const.getInstance()
     * returns null.
     */
    var userId: Int = Const.getInstance()!!.noUserId
    var bio: String? = null
    var socialId: String? = null
    var name: String? = null
    var avatarFolder: String? = null
    var avatarName: String? = null
    var token: String? = null
    var email: String? = null
}
