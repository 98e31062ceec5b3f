/*
 * An identifier with a version number, also rendered as one string.
 */
package com.evrinor.common.model.user

interface EvriNorId {
    val id: String
    val version: UInt

    fun stringForm(): String
}
