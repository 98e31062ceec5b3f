/*
 * Serializable singleton Transmittable, for places where a Transmittable carrying no data is
 * needed.
 */
package com.evrinor.common.model.general

import kotlinx.serialization.Serializable

@Serializable
object EmptyResponse : Transmittable
