package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

/**
 * An item of the in-memory test storage. Items may share a path there, so copyId is part of the
 * id.
 */
@Serializable
data class FakeMementoFileLocation(
    val filePath: String,
    val driveId: String,
    val copyId: UInt = 0u,
) : MementoFileLocation() {
    override fun provideFileId(): String = "$filePath#$copyId"

    override fun provideDriveId(): String = driveId

    override fun additionalExportExtension(): String? = null

    override fun provideDescriptivePath(): String = filePath
}
