/*
 * Deserializes Google user-info JSON into a UserInfo, with every field optional.
 */
package com.evrinor.common.oauth.userinfo

import kotlinx.serialization.Serializable

@Serializable
data class GoogleUserInfo(val email: String? = null,
                          val id: String? = null,
                          val picture: String? = null,
                          val verified_email: Boolean? = null
) : UserInfo {
    /**
     * Throws NullPointerException if the JSON had no email, since email defaults to null.
     */
    override val username: String
        get() = email!!
}
