package com.evrinor.identity.client.common.component

import com.evrinor.common.model.crypto.ServerIdentityChainWithPermissions
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import io.ktor.client.HttpClientConfig
import kotlinx.serialization.json.Json

/**
 * Unlike installAuth, nothing comes from DI here: the caller gives the key pair, permission chain
 * and Json, so each client holds its own privileged identity.
 */
internal fun HttpClientConfig<*>.installPrivilegedAuth(authJson: Json, signatureKeyPair: SignatureKeyPair, chainWithPermissions: ServerIdentityChainWithPermissions) {
    install(IdentityPrivilegedAuthenticationClientPlugin.Plugin) {
        this.signatureKeyPair = signatureKeyPair
        this.chainWithPermissions = chainWithPermissions
        this.json = authJson
    }
}
