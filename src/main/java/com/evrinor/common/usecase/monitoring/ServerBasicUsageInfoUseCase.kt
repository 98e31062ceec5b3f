/*
 * Declares the client side of asking a server for its basic usage info.
 */
package com.evrinor.common.usecase.monitoring

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey

/**
 * A server reports its load over a period.
 */
object ServerBasicUsageInfoUseCase : UseCase {
    interface ClientServerBasicUsageInfoUseCase : ClientUseCase {
        /**
         * Takes the target server's address together with its signature public key.
         */
        suspend fun getServerBasicUsageInfo(targetServer: String, targetServerPublicKey: SignaturePublicKey): ServerBasicUsageInfo
    }
}
