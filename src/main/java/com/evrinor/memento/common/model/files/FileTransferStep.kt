/*
 * Labels which stage of a file transfer is under way; it is not marked serializable.
 */
package com.evrinor.memento.common.model.files

enum class FileTransferStep {
    GETTING_DOWNLOAD_STREAM,
    DOWNLOADING,
    UPLOADING,
    CREATING_FOLDERS,
}
