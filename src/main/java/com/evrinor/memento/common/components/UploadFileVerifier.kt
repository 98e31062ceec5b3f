/*
 * Finishes the running source hash and compares it element by element with the expected hash; on a
 * mismatch it deletes the local file and throws.
 */
package com.evrinor.memento.common.components

import com.evrinor.memento.common.model.FileHashAndAlgorithm
import com.evrinor.memento.common.model.SourceAndCalculatedHashesNotMatchingException

import java.io.File

class UploadFileVerifier(
    private val volatileUploadState: VolatileUploadState,
    private val expectedSourceHashAndAlgorithm: FileHashAndAlgorithm?,
    private val localFile: File
) {
    @OptIn(ExperimentalUnsignedTypes::class)
    suspend operator fun invoke() {
        val calculatedSourceHash = volatileUploadState.finalizeCurrentSourceHash()
        val expectedSourceHash = expectedSourceHashAndAlgorithm?.hash?.data
        // contentEquals accepts null on either side and is true only when both are null or both
        // hold the same elements.
        if (!(expectedSourceHash contentEquals calculatedSourceHash)) {
            localFile.delete() //Remove the damaged file
            throw SourceAndCalculatedHashesNotMatchingException()
        }
    }

}
