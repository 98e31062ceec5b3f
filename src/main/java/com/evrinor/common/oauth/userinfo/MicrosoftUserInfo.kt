package com.evrinor.common.oauth.userinfo

import kotlinx.serialization.Serializable

/**
 * Microsoft Graph's /me answer, as far as it is read.
 */
@Serializable
data class MicrosoftUserInfo(
    val userPrincipalName: String? = null,
    val id: String? = null,
) : UserInfo {
    /**
     * Throws NullPointerException when the answer carried no principal name.
     */
    override val username: String
        get() = userPrincipalName!!
}
