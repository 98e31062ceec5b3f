/*
 * Serializable set of categories a file item can be given, folders included.
 */
package com.evrinor.memento.common.model.files

import kotlinx.serialization.Serializable

@Serializable
enum class FileType {
    AUDIO,
    VIDEO,
    IMAGE,
    DOCUMENT,
    PDF,
    FOLDER,
    ARCHIVE,
    OTHER,
}
