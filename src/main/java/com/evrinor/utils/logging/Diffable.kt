package com.evrinor.utils.logging

/**
 * A state that can describe how it differs from another of its kind, for the logs.
 */
interface Diffable<T> {
    fun diff(other: T, indent: Int = 0): String
}
