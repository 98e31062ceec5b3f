package com.evrinor.utils.versioning

/**
 * The serializable mirror of a data class, as the generated serializers write it.
 */
interface DataClassClone<T> {
    fun toOriginal(): T
}

/**
 * Builds the mirror of a data class; implemented by the mirror's companion.
 */
interface DataClassCloneCreator<T> {
    fun fromOriginal(original: T): DataClassClone<T>?
}
