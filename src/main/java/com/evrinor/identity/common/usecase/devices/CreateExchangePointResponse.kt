/*
 * Serializable, transmittable response that carries a single code string.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.general.Transmittable
import kotlinx.serialization.Serializable

@Serializable
data class CreateExchangePointResponse(val code: String) : Transmittable
