package com.evrinor.memento.common.components

/**
 * A provider's handle on a resumable upload.
 */
interface UploadSession
