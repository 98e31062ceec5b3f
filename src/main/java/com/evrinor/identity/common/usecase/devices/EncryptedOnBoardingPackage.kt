/*
 * Serializable, transmittable wrapper around one asymmetric authenticated encrypted payload; it
 * adds no fields beyond that encrypted data.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.general.Transmittable
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptedData
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedOnBoardingPackage(val encryptedData: AsymmetricAuthenticatedEncryptedData) : Transmittable
