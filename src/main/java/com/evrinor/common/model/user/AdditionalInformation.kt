/*
 * Serializable entry of extra user information with a type, a name and text content.
 */
package com.evrinor.common.model.user

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInformation(val informationType: AdditionalInformationType, val informationName: String, val informationContent: String)
