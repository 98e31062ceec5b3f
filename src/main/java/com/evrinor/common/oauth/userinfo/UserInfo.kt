package com.evrinor.common.oauth.userinfo

/**
 * What a provider's user-info endpoint tells about the user a token belongs to.
 */
interface UserInfo {
    val username: String
}
