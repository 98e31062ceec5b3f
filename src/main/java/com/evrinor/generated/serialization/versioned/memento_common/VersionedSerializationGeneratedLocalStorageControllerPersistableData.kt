/*
 * Converts a LocalStorageControllerPersistableData to and from a serializable copy holding the
 * same name and local drive. The companion's fromOriginal builds the copy from an original, and
 * toOriginal on the copy builds an original again, so each field maps one to one.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.components.LocalDrive
import com.evrinor.memento.common.components.LocalStorageControllerPersistableData
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

/**
 * Serializable mirror of LocalStorageControllerPersistableData.
 */
@Serializable
public data class VersionedSerializationGeneratedLocalStorageControllerPersistableData(
    public val name: String,
    public val localDrive: LocalDrive
) : DataClassClone<LocalStorageControllerPersistableData> {
    /**
     * Both fields are passed back by name, so a field added to either class must be added here and
     * in fromOriginal together.
     */
    override fun toOriginal(): LocalStorageControllerPersistableData = LocalStorageControllerPersistableData(
        name = name,
        localDrive = localDrive
    )

    public companion object : DataClassCloneCreator<LocalStorageControllerPersistableData> {
        override fun fromOriginal(original: LocalStorageControllerPersistableData): VersionedSerializationGeneratedLocalStorageControllerPersistableData = VersionedSerializationGeneratedLocalStorageControllerPersistableData(
            name = original.name,
            localDrive = original.localDrive
        )
    }
}
