/*
 * Registers ClientKeyManagementImpl as the ClientKeyManagement singleton. It is built from the
 * SignaturePublicKey bound under the tag "RootSignaturePublicKey" and the bound
 * EncryptionPersistor.
 */
package com.evrinor.common.client.components

import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.EncryptionPersistor
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

fun DI.MainBuilder.clientKeyManagementImplDI() {
    bind<ClientKeyManagement>() with singleton {
        ClientKeyManagementImpl(
            instance<SignaturePublicKey>("RootSignaturePublicKey"),
            instance<EncryptionPersistor>()
        )
    }
}
