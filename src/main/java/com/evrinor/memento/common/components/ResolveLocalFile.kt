/*
 * Chooses the local file an upload writes to, records its absolute path in the volatile upload
 * state, and returns the file together with any previously saved upload URL.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.files.MementoFolder

import java.io.File

import kotlin.io.FileAlreadyExistsException

internal suspend fun resolveLocalFile(
    snapshotOfUploadState: SnapshotOfUploadState?,
    parent: MementoFolder,
    name: String,
    overwrite: Boolean,
    volatileUploadState: VolatileUploadState
):Pair<File, String?> {
    val uploadUrl = snapshotOfUploadState?.uploadUrl
    val localParentLocation = parent.location.provideFileId()
    val localFile =
        if (uploadUrl != null) {
            File(uploadUrl)
        } else {
            File("$localParentLocation/$name").apply {
                // A fresh upload refuses to replace an existing file unless overwrite is true.
                if (this.exists() && !overwrite) {
                    throw FileAlreadyExistsException(this)
                }
            }
        }
    volatileUploadState.setUploadUrl(localFile.absolutePath)
    return Pair(localFile, uploadUrl)
}
