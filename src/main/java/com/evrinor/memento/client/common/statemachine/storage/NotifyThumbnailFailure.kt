/*
 * Reports a failed thumbnail fetch to the super machine, using fallback text when the exception
 * has no message.
 */
package com.evrinor.memento.client.common.statemachine.storage

internal suspend fun UserFileStorageSubMachine.notifyThumbnailFailure(it: Exception) {
    val exceptionText = it.message ?: "No preview available."
    superMachine.process(GetThumbnailUrlFailure(exceptionText))
}
