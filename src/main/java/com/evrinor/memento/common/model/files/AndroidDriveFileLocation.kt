package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

/**
 * An item of an Android device's storage, known by its path.
 */
@Serializable
data class AndroidDriveFileLocation(
    val driveId: String,
    val path: String,
) : MementoFileLocation() {
    override fun provideFileId(): String = path

    override fun provideDriveId(): String = driveId

    override fun additionalExportExtension(): String? = null

    override fun provideDescriptivePath(): String = path
}
