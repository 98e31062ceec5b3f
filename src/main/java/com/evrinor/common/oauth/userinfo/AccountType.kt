/*
 * Holds an account type tag read from the JSON ".tag" key, empty when absent.
 */
package com.evrinor.common.oauth.userinfo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountType(@SerialName(".tag") val tag : String = "") {

}
