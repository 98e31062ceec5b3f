/*
 * Resolves server addresses and the root signature public key from one process-wide deployment
 * environment, which is held atomically and starts as STAGING. Each per-service resolver maps DEV
 * and TEST to the shared mutable dev address holders, and maps STAGING and PRODUCTION to fixed
 * constants. The DI extension functions bind singleton providers, but these providers look up the
 * address again on every read. Switching selectedEnvironment later therefore still changes what
 * they return. The file also builds a CouchDB test URL once at load time and masks strings in
 * production.
 */
package com.evrinor.common.deployment

import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.utils.PlatformInformation
import com.evrinor.utils.conversion.ubyteArrayFromBase64String
import io.ktor.http.URLBuilder
import kotlinx.atomicfu.atomic
import localConfig.LocalConfig
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

/**
 * Atomic backing store so the environment can be switched from any thread; selectedEnvironment
 * only forwards reads and writes to it.
 */
internal val _selectedEnvironment = atomic(DeploymentEnvironment.STAGING)
var selectedEnvironment: DeploymentEnvironment
    set(value) {
        _selectedEnvironment.value = value
    }
    get() {
        return _selectedEnvironment.value
    }



/**
 * These start empty, and DEV and TEST resolve to whatever is stored here, so an empty string comes
 * back until a caller sets them.
 */
val devIdentityAddress = atomic("")
val devMementoAddress = atomic("")
val devPaymentAddress = atomic("")
val devCouchDbAddress = atomic("")

//Loads local configuration
val ensureInitialized = LocalConfig

/**
 * Evaluated once when this file's top-level properties are initialized, so a dev CouchDB address
 * stored afterwards has no effect. Without one, the host depends on whether the device identifier
 * starts with "linux", ignoring case, and port 5984 is used either way.
 */
val testCouchDbUrlBuilder = if (devCouchDbAddress.value.isNotEmpty()) {
    URLBuilder(devCouchDbAddress.value)
} else {
    if (PlatformInformation.bestGuessDeviceIdentifier.lowercase().startsWith("linux")) {
        URLBuilder(host = "127.0.0.1", port = 5984)
    } else {
        URLBuilder(host = "192.168.1.107", port = 5984)
    }
}

val testCouchDbUrl =  testCouchDbUrlBuilder.build()

/**
 * Little helper function to get obfuscated text when needed
 */
fun String.confidential(): String {
    // Only PRODUCTION masks the text; every other environment returns the receiver unchanged.
    return if (selectedEnvironment == DeploymentEnvironment.PRODUCTION) {
        "CONFIDENTIAL"
    } else {
        this
    }
}

/**
 * DEV and TEST share one holder, so both resolve to the same identity address.
 */
fun getIdentityServerAddressBasedOnEnvironment(deploymentEnvironment: DeploymentEnvironment) : String {
    return when(deploymentEnvironment) {
        DeploymentEnvironment.DEV -> devIdentityAddress.value
        DeploymentEnvironment.TEST -> devIdentityAddress.value
        DeploymentEnvironment.STAGING -> AlternateServerAddress.Staging.identity
        DeploymentEnvironment.PRODUCTION -> WellKnownServerAddress.identity
    }
}

fun DI.MainBuilder.identityServerAddressProviderDI() {
    bind<IdentityServerAddressProvider> {
        singleton {
            IdentityServerAddressProviderImpl()
        }
    }
}

fun getMementoServerAddressBasedOnEnvironment(deploymentEnvironment: DeploymentEnvironment) : String {
    return when(deploymentEnvironment) {
        DeploymentEnvironment.DEV -> devMementoAddress.value
        DeploymentEnvironment.TEST -> devMementoAddress.value
        DeploymentEnvironment.STAGING -> AlternateServerAddress.Staging.memento
        DeploymentEnvironment.PRODUCTION -> WellKnownServerAddress.memento
    }
}

fun getPaymentsServerAddressBasedOnEnvironment(deploymentEnvironment: DeploymentEnvironment) : String {
    return when(deploymentEnvironment) {
        DeploymentEnvironment.DEV -> devPaymentAddress.value
        DeploymentEnvironment.TEST -> devPaymentAddress.value
        DeploymentEnvironment.STAGING -> AlternateServerAddress.Staging.payment
        DeploymentEnvironment.PRODUCTION -> WellKnownServerAddress.payment
    }
}



fun DI.MainBuilder.mementoServerAddressProviderDI() {
    bind<MementoServerAddressProvider> {
        singleton {
            MementoServerAddressProviderImpl()
        }
    }
}

fun DI.MainBuilder.paymentsServerAddressProviderDI() {
    bind<PaymentsServerAddressProvider> {
        singleton {
            PaymentsServerAddressProviderImpl()
        }
    }
}


/**
 * Defaults to the current environment at call time. TEST takes the public key from the test key
 * set instead of decoding a fixed string.
 */
fun getRootSignaturePublicKey(deploymentEnvironment: DeploymentEnvironment = selectedEnvironment): SignaturePublicKey {
    return when(deploymentEnvironment) {
        DeploymentEnvironment.DEV -> SignaturePublicKey("TS5AhExhbqs2JDTmun9G0g3--vjeHoyK8jpRoUNOjWI=".ubyteArrayFromBase64String())
        DeploymentEnvironment.TEST -> testRootUniversalKeySet.signatureKeyPair.publicKey
        DeploymentEnvironment.STAGING -> SignaturePublicKey("eGzZ9XW2b2_6dgHuNMmWK0D0NmvxE-aJfcGSlhQjSRI=".ubyteArrayFromBase64String())
        DeploymentEnvironment.PRODUCTION -> RootPublicKey.evrinorPublicKey
        //TODO custom
    }
}
