/*
 * Holds an access token with an optional refresh token, its expiry instant and account details,
 * serializable with kotlinx.serialization. Its custom toString passes token, refresh token and
 * owner through confidential() and prints every other field as is.
 */
package com.evrinor.common.model

import com.evrinor.common.deployment.confidential
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from serialized input and then take those defaults.
 */
@Serializable
data class AuthorizationAndRefreshToken(
    val token: String,
    val refreshToken: String?,
    val expiresAt: Instant,
    val mementoStorageId: String = "",
    val owner: String = "",
    val scopes: String = "",
    val isAndroidAccountManagerToken: Boolean = false,
    val androidTokenAccountType: String? = null,
    val microsoftTokenWorkaround: String? = null,

    ) {
    /**
     * Overrides the generated data-class toString, so any new property must be appended here by
     * hand or it will not appear.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            this.append("AuthorizationAndRefreshToken(")
            this.append("token=${token.confidential()},")
            // A null refresh token prints as "null".
            this.append("refreshToken=${refreshToken?.confidential()},")
            this.append("expiresAt=${expiresAt},")
            this.append("mementoStorageId=${mementoStorageId},")
            this.append("owner=${owner.confidential()},")
            this.append("scopes=${scopes},")
            this.append("isAndroidAccountManagerToken=${isAndroidAccountManagerToken},")
            this.append("androidTokenAccountType=${androidTokenAccountType},")
            this.append("microsoftTokenWorkaround=${microsoftTokenWorkaround})")
        }.toString()
    }
}
