package com.evrinor.common.oauth.userinfo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dropbox's users/get_current_account answer, as far as it is read.
 */
@Serializable
data class DropboxUserInfo(
    val email: String? = null,
    @SerialName("account_id")
    val accountId: String? = null,
    @SerialName("account_type")
    val accountType: AccountType = AccountType(),
) : UserInfo {
    /**
     * Throws NullPointerException when the answer carried no email.
     */
    override val username: String
        get() = email!!
}
