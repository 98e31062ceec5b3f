/*
 * Base for byte-backed types whose equality and hash follow the array contents rather than
 * identity. Both methods are final, so subclasses keep this rule.
 */
package com.evrinor.crypto.ppe.utils

import kotlinx.serialization.Serializable

@Serializable
public abstract class BackedByUByteArrayWithEqualsAndOverride : BackedByUByteArray {
    final override fun equals(other: Any?): Boolean {
        return other is BackedByUByteArrayWithEqualsAndOverride && this.data.contentEquals(other.data)
    }

    final override fun hashCode(): Int {
        return this.data.contentHashCode()
    }
}
