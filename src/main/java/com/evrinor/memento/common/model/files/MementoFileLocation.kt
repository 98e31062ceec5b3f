package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
sealed class MementoFileLocation {

    abstract fun provideFileId(): String
    abstract fun provideDriveId(): String

    /**
     * If file needs some specific type of extension
     * it should be provided here
     */
    abstract fun additionalExportExtension(): String?

    /**
     * Provide path in a readable format, not necessarily representing actual fs path
     */
    abstract fun provideDescriptivePath(): String

    override fun toString(): String {
        return "${this.provideDriveId()}/${this.provideFileId()}"
    }

    /**
     * Compares only file and drive ids, so instances of different subclasses with the same ids are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is MementoFileLocation && this.provideFileId() == other.provideFileId() && this.provideDriveId() == other.provideDriveId()
    }

    /**
     * Built from toString, so equal ids give equal hashes. Drive "d" and file "f" give "d/f".
     */
    override fun hashCode(): Int {
        return this.toString().hashCode()
    }
}
