/*
 * An object with the same argument shape (builder, address, key) as the request-config block of
 * getUsingRouteEntry, whose invoke ignores all three arguments.
 */
package com.evrinor.common.components

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import io.ktor.client.request.HttpRequestBuilder

// Default request configuration: leaves the request untouched
object GetRouteEntryRequestConfig : (HttpRequestBuilder, String, SignaturePublicKey) -> Unit {
	override fun invoke(
		builder: HttpRequestBuilder,
		name: String,
		key: SignaturePublicKey
	) {
	}
}
