/*
 * Converts a nullable LocalStorageControllerPersistableData to and from a serializable copy with
 * the same name and local drive. fromOriginal maps null to null and otherwise copies both fields,
 * while toOriginal builds an original from the copy's fields.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.components.LocalStorageControllerPersistableData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of a nullable LocalStorageControllerPersistableData; a null LocalStorageControllerPersistableData has no mirror.
 */
@Serializable
public data class VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable(
    public val name: String,
    public val localDrive: LocalDrive
) : DataClassClone<LocalStorageControllerPersistableData?> {
    /**
     * This always builds a new instance, so the result is never null even though the declared type
     * allows it; a null original is represented by having no copy at all.
     */
    override fun toOriginal(): LocalStorageControllerPersistableData? = LocalStorageControllerPersistableData(
        name = name,
        localDrive = localDrive
    )

    public companion object : DataClassCloneCreator<LocalStorageControllerPersistableData?> {
        override fun fromOriginal(original: LocalStorageControllerPersistableData?): VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable? = if (original == null) null else VersionedSerializationGeneratedLocalStorageControllerPersistableDataNullable(
            name = original.name,
            localDrive = original.localDrive
        )
    }
}
