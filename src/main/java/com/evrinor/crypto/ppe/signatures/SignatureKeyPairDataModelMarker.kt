/*
 * Sealed marker placing signature key pairs under DataModelMarker.
 */
package com.evrinor.crypto.ppe.signatures

import com.evrinor.utils.versioning.DataModelMarker

sealed interface SignatureKeyPairDataModelMarker: DataModelMarker
