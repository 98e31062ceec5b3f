/*
 * Declares the header names that identity requests use for the signature and its timestamp, user
 * and device identity, and identity-chain or ticket requests.
 */
package com.evrinor.identity.common.components

interface EvriNorIdentityAuthentication {

    /**
     * ServerAuthentication and ClientAuthentication are empty marker interfaces.
     */
    interface ServerAuthentication

    interface ClientAuthentication

    companion object {
        val HEADER_SIGNATURE = "evrinor_identity_signature"
        val HEADER_USER_ID = "evrinor_user_id"
        val HEADER_USER_ID_VERSION = "evrinor_user_id_version"
        val HEADER_DEVICE_PUBLIC_KEY = "evrinor_device_public_key"
        val HEADER_REQUEST_IDENTITY_CHAIN = "evrinor_request_identity_chain"
        val HEADER_REQUEST_NEW_TICKET = "evrinor_request_new_ticket"
        val HEADER_SIGNATURE_TIMESTAMP = "evrinor_request_timestamp"
    }
}
