package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

/**
 * An item of a local drive: filePath is its absolute path, which also serves as its id.
 */
@Serializable
data class LocalDriveFileLocation(
    val driveId: String,
    val filePath: String,
    val driveLocation: String,
) : MementoFileLocation() {
    val path: String
        get() = filePath

    override fun provideFileId(): String = filePath

    override fun provideDriveId(): String = driveId

    override fun additionalExportExtension(): String? = null

    override fun provideDescriptivePath(): String = filePath
}
