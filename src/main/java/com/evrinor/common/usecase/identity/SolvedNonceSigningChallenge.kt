/*
 * Holds a request id together with a nonce value wrapped in SignedData.
 */
package com.evrinor.common.usecase.identity

import com.evrinor.crypto.ppe.signatures.SignedData

data class SolvedNonceSigningChallenge(val requestId: ULong, val signedNonce: SignedData<ULong>)
