package com.evrinor.memento.common.model

import kotlinx.serialization.Serializable

/**
 * The content hashes OneDrive reports for a file: sha256Hash or quickXorHash.
 */
@Serializable
enum class MicrosoftHashType {
    SHA256,
    QUICK_XOR,
}
