/*
 * Declares snapshot(), which each implementer uses to return a T.
 */
package com.evrinor.crypto.ppe.hash

interface SnapshotCopy<T> {
    fun snapshot(): T
}
