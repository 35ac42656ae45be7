package com.lanvovan.model

import com.lanvovan.utils.Const
import java.io.Serializable

class UserModel : Serializable {
    /**
     * Throws at construction if Const.getInstance() returns null.
     */
    var userId: Int = Const.getInstance()!!.noUserId
    var name: String? = null
    var city: String? = null
    var bio: String? = null
    var phone: String? = null
    var email: String? = null
    var country: String? = null
    var avatar: String? = null
}
