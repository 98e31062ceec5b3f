package com.evrinor.memento.common.components.microsoft

import kotlinx.serialization.Serializable

/**
 * A Graph drive: its id, its owner and its quota in bytes.
 */
@Serializable
data class MicrosoftDrive(
    val id: String,
    val owner: MicrosoftOwner? = null,
    val quota: Quota? = null,
) {
    @Serializable
    data class Quota(
        val total: Long = 0,
        val used: Long = 0,
        val remaining: Long = 0,
    )
}
