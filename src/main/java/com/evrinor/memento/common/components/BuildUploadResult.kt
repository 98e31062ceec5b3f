/*
 * Packs the byte count written so far, the hash algorithm's current state and the local file's
 * absolute path into an upload result.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.StorageHashAlgorithm

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * The hash algorithm must be non-null here, because the `!!` throws otherwise.
 */
internal suspend fun buildUploadResult(
    sentSoFar: Ref.LongRef,
    sourceHashAlgorithm: StorageHashAlgorithm?,
    localFile: File
) = BytesTransferredAndHash(
    sentSoFar.element.toULong(),
    sourceHashAlgorithm!!.currentState,
    null,
    localFile.absolutePath
)
