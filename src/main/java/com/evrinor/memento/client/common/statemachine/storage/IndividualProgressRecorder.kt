/*
 * Records the latest byte count for one file in the tracker map, replacing any earlier value for
 * that file, so summing the map gives cumulative progress.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.deployment.confidential
import com.evrinor.memento.common.model.files.MementoFile

suspend fun individualProgressRecorder(
    subMachine: UserFileStorageSubMachine,
    sourceFile: MementoFile,
    byteTracker: MutableMap<MementoFile, ULong>,
    bytesTransferredSoFar: ULong
) {
    subMachine.logger.debug("Individual file progress ${sourceFile.name.confidential()} : $bytesTransferredSoFar")
    byteTracker.put(sourceFile, bytesTransferredSoFar)
}
