package com.evrinor.common.model.crypto

import com.evrinor.common.model.user.EvriNorUserId
import com.evrinor.crypto.ppe.signatures.SignedData
import kotlinx.serialization.Serializable

/**
 * Property names become serialized keys, so renaming any field changes the encoded form.
 */
@Serializable
data class DeviceIdentityChainV0(
    val userId: EvriNorUserId, //Id of the user who is using this device
    val serverIdentityChain: ServerIdentityChainWithPermissions, //Identity chain of the server
    val chain: List<SignedData<DeviceIdentityLink>>
) : DeviceIdentityChainDataModelMarker
