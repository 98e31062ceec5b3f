/*
 * Holds the address of a resumable upload, which chunks are sent to and resumes reuse.
 */
package com.evrinor.memento.common.components

data class GoogleUploadSession(val sessionId: String): UploadSession
