package com.evrinor.crypto.ppe.utils

interface Eraseable {
    /**
     * Overwrites the secret bytes with zeros.
     */
    fun erase()
}
