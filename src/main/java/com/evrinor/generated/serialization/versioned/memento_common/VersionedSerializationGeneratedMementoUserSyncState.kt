/*
 * Mirrors MementoUserSyncState as a kotlinx-serializable data class so the state can be encoded
 * and decoded. fromOriginal copies both fields into a clone, and toOriginal rebuilds a
 * MementoUserSyncState from them. mementoUser is encoded through
 * MementoUserDataModelMarkerSerializer. The defaults let decoding succeed when a field is absent,
 * giving a fresh ClientConfiguration and a null user.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

@Serializable
public data class VersionedSerializationGeneratedMementoUserSyncState(
  public val configuration: ClientConfiguration = ClientConfiguration(),
  @Serializable(with = MementoUserDataModelMarkerSerializer::class)
  public val mementoUser: MementoUser? = null
) : DataClassClone<MementoUserSyncState> {
  override fun toOriginal(): MementoUserSyncState {
    val original = MementoUserSyncState(configuration = configuration, mementoUser = mementoUser)
    return original
  }

  /**
   * The creator is the companion object, so fromOriginal is called on the class name without an
   * instance. It copies each field as is, with no conversion.
   */
  public companion object : DataClassCloneCreator<MementoUserSyncState> {
    override fun fromOriginal(original: MementoUserSyncState): VersionedSerializationGeneratedMementoUserSyncState {
      val clone = VersionedSerializationGeneratedMementoUserSyncState(configuration = original.configuration, mementoUser = original.mementoUser)
      return clone
    }
  }
}
