/*
 * Mirrors an optional MementoUserSyncState as a kotlinx-serializable data class. Its fields,
 * defaults and user serializer match the non-nullable clone. Only the null handling of the clone
 * and creator types differs.
 */
package com.evrinor.generated.serialization.versioned.memento_common

import com.evrinor.memento.common.model.MementoUser
import com.evrinor.memento.common.usecase.user.ClientConfiguration
import com.evrinor.memento.common.usecase.user.MementoUserSyncState
import com.evrinor.utils.versioning.DataClassClone
import com.evrinor.utils.versioning.DataClassCloneCreator
import kotlinx.serialization.Serializable

@Serializable
public data class VersionedSerializationGeneratedMementoUserSyncStateNullable(
  public val configuration: ClientConfiguration = ClientConfiguration(),
  @Serializable(with = MementoUserDataModelMarkerSerializer::class)
  public val mementoUser: MementoUser? = null
) : DataClassClone<MementoUserSyncState?> {
  /**
   * Despite the nullable return type, this always builds a non-null state from the two stored
   * fields.
   */
  override fun toOriginal(): MementoUserSyncState? {
    val original = MementoUserSyncState(configuration = configuration, mementoUser = mementoUser)
    return original
  }

  public companion object : DataClassCloneCreator<MementoUserSyncState?> {
    override fun fromOriginal(original: MementoUserSyncState?): VersionedSerializationGeneratedMementoUserSyncStateNullable? {
      // A null original yields no clone rather than one filled with default values. As a result,
      // an absent state stays absent when it is converted.
      if(original == null) return null
      val clone = VersionedSerializationGeneratedMementoUserSyncStateNullable(configuration = original.configuration, mementoUser = original.mementoUser)
      return clone
    }
  }
}
