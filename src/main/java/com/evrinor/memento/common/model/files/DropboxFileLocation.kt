package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

/**
 * A Dropbox item, known by its path; a Dropbox account has a single drive.
 */
@Serializable
data class DropboxFileLocation(val path: String) : MementoFileLocation() {
    override fun provideFileId(): String = path

    override fun provideDriveId(): String = ""

    override fun additionalExportExtension(): String? = null

    override fun provideDescriptivePath(): String = path
}
