package com.evrinor.memento.common.components.dropbox

import kotlinx.serialization.Serializable

/**
 * The answer of users/get_space_usage: the bytes used and the account's allocation.
 */
@Serializable
data class DropboxSpaceUsage(
    val used: Long = 0,
    val allocation: Allocation = Allocation(),
)
