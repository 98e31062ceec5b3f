package com.evrinor.memento.common.usecase.user

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * The memento server's reply to a user creation: the creation record, signed by the server.
 */
@Serializable
data class SignedMementoUserCreationRecord(
    val record: SignedData<MementoUserCreationRecord>
) : Transmittable
