/*
 * Keeps an upload's cancel hook and the progress that hook returns. The hook is marked Transient,
 * so it is never serialized. After deserialization only debugFileName and bytesTransferredAndHash
 * are present, and cancelUpload only logs an error until setCancellationLambda is called.
 */
package com.evrinor.memento.common.components

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class UploadControl(
    val debugFileName: String = "Not set"
) {
    var bytesTransferredAndHash: BytesTransferredAndHash? = null

    @Transient
    private var cancellationLambda: (suspend () -> BytesTransferredAndHash)? = null

    suspend fun cancelUpload() {
        // The local copy makes the null check and the call use the same lambda.
        val cancellationLambdaCaptured = cancellationLambda
        if (cancellationLambdaCaptured == null) {
            logger.error("Cancellation lambda was null!")
            return
        }
        // Whatever the hook returns replaces any earlier stored value.
        bytesTransferredAndHash = cancellationLambdaCaptured()
        logger.debug("Cancellation lambda for $debugFileName completed $bytesTransferredAndHash")
    }

    fun setCancellationLambda(cancellationLambda: suspend () -> BytesTransferredAndHash) {
        this.cancellationLambda = cancellationLambda
    }

    companion object {
        val logger: Logger = LoggerFactory.createLogger("UploadControl")
    }
}
