/*
 * Wraps a password hash as a single serializable string value.
 */
package com.evrinor.crypto.ppe.pwhash

import kotlinx.serialization.Serializable

@Serializable
data class HashedPassword(val data: String)
