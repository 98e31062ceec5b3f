package com.evrinor.common.deployment

import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import localConfig.LocalConfig

/**
 * The trust anchor of the production servers, read from the setting rootPublicKey (base64). It is
 * not part of the program: without the setting, PRODUCTION trusts no server.
 */
object RootPublicKey {
    val evrinorPublicKey: SignaturePublicKey
        get() = SignaturePublicKey(
            (LocalConfig.setting("rootPublicKey") ?: throw IllegalStateException("The setting rootPublicKey is not set")).ubyteArrayFromBase64String()
        )
}

/**
 * The credentials of the crash-report collector, read from the settings acraLogin and acraPassword.
 */
object AcraKeys {
    val login: String
        get() = LocalConfig.setting("acraLogin").orEmpty()
    val password: String
        get() = LocalConfig.setting("acraPassword").orEmpty()
}
