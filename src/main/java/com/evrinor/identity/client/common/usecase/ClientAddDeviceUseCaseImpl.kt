/*
 * Each method builds a request from keys held by ClientKeyManagement and sends it to the identity
 * server through identityServerCall. The code returned by requestExchangePointCreation is the
 * handle that every later call puts into its route. The temporary key pair the new device passes
 * to getAdderAndProvideNewDeviceKeys must also be the one it passes to retrieveOnboardingPackage,
 * because the adder encrypts the package to the public key it receives as
 * newDeviceEncryptionPublicKey.
 */
package com.evrinor.identity.client.common.usecase

import com.evrinor.common.architecture.HasHttpClient
import com.evrinor.common.components.ClientKeyManagement
import com.evrinor.common.components.KnownServerManagement
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.model.crypto.EvriNorIdentityTicket
import com.evrinor.common.model.general.EmptyResponse
import com.evrinor.common.model.user.DeviceId
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.util.defaultRetryBlock
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryption
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionSecretKey
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.utils.cryptoJson_2
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints.UserEndpoints.DevicesEndpoints
import com.evrinor.identity.common.endpoints.IdentityServerEndpoints.UserEndpoints.DevicesEndpoints.ExchangePointEndpoints
import com.evrinor.identity.common.usecase.devices.AddDeviceRequest
import com.evrinor.identity.common.usecase.devices.AddDeviceUseCase
import com.evrinor.identity.common.usecase.devices.CreateExchangePointRequest
import com.evrinor.identity.common.usecase.devices.CreateExchangePointResponse
import com.evrinor.identity.common.usecase.devices.EncryptedOnBoardingPackage
import com.evrinor.identity.common.usecase.devices.ExchangePoint
import com.evrinor.identity.common.usecase.devices.NewDeviceOnBoardingPackage
import com.evrinor.identity.common.usecase.devices.SupplyNewDeviceTemporaryKeysRequest
import com.evrinor.kotlin.crypto.util.decodeFromUByteArray
import com.evrinor.kotlin.crypto.util.encodeToUByteArray
import io.ktor.client.HttpClient
import io.ktor.client.request.setBody

/**
 * Client side of adding a device through an exchange point. The adder creates the point and hands
 * its code to the new device out of band; the new device joins with its keys; the adder registers
 * the new device and leaves it an onboarding package encrypted to the new device's temporary key.
 * Every call goes to the identity server and throws a UseCaseUnionException on failure.
 */
class ClientAddDeviceUseCaseImpl(
    override val httpClient: HttpClient,
    private val knownServerManagement: KnownServerManagement,
    private val clientKeyManagement: ClientKeyManagement
) : AddDeviceUseCase.AddDeviceUseCaseClient, HasHttpClient {

    /**
     * Runs block against the identity server environment inside defaultRetryBlock, typed with
     * AddDeviceUseCaseException. The trailing !! turns a null result into a NullPointerException,
     * so callers get either a non-null T or an exception.
     */
    private suspend inline fun <reified T : Any> identityServerCall(
        crossinline block: suspend KnownServerManagement.IdentityServerEnvirnoment.() -> T
    ): T = defaultRetryBlock<T, AddDeviceUseCase.AddDeviceUseCaseException> {
        knownServerManagement.identityEnvironment.block()
    }!!

    /**
     * Fills in the exchange point code argument of a route; it is used by each call below that
     * addresses an existing exchange point.
     */
    private fun withCode(routeEntry: RouteEntry, code: String) =
        routeEntry.arguments(ExchangePointEndpoints.EXCHANGE_POINT_CODE_ARGUMENT to code)

    /**
     * Signs the new device into the user's chain with the user key and registers it. The ticket is
     * a placeholder; the server signs the new device's first one.
     */
    override suspend fun addDevice(deviceName: String, deviceType: DeviceType, newDevicePublicKey: SignaturePublicKey): Device {
        // A current device and a user key pair are both required; !! throws NullPointerException
        // when either is missing.
        val adderDevice = clientKeyManagement.provideCurrentDevice()!!
        val userKeyPair = clientKeyManagement.provideUserKeyPair()!!
        // The new id is drawn at random under the adder's user id, so the new device belongs to
        // the same user.
        val newDeviceId = DeviceId.random(adderDevice.userId)
        // The new device's chain is the adder's chain extended by one link from the adder's device
        // id to the new id and key. That link is signed with the user key pair.
        val newDevice = Device(
            adderDevice.userId,
            newDeviceId,
            deviceName,
            deviceType,
            newDevicePublicKey,
            userKeyPair.publicKey,
            adderDevice.deviceIdentityChain.signAndAddLink(adderDevice.deviceId, newDeviceId, newDevicePublicKey, userKeyPair),
            EvriNorIdentityTicket.PLACEHOLDER_TICKER
        )
        val request = AddDeviceRequest(adderDevice.userId, userKeyPair.publicKey, newDevice, adderDevice)
        return identityServerCall { postUsingRouteEntry<Device>(DevicesEndpoints.addNewDevice) { _, _ -> setBody(request) } }
    }

    override suspend fun requestExchangePointCreation(): String {
        val deviceKeyPair = clientKeyManagement.provideDeviceKeyPair()!!
        // The universal encryption public key is signed with this device's secret key, and the
        // device public key that can check it is sent alongside. The user id is sent as a plain
        // id.
        val request = CreateExchangePointRequest(
            deviceKeyPair.publicKey,
            CryptoSignature.sign(clientKeyManagement.provideUniversalKeySet()!!.encryptionKeys.publicKey, deviceKeyPair.secretKey),
            clientKeyManagement.provideCurrentDevice()!!.userId.id
        )
        return identityServerCall {
            postUsingRouteEntry<CreateExchangePointResponse>(ExchangePointEndpoints.createExchangePoint) { _, _ -> setBody(request) }
        }.code
    }

    override suspend fun getCurrentExchangePoint(exchangePointCode: String): ExchangePoint = identityServerCall {
        getUsingRouteEntry<ExchangePoint>(withCode(ExchangePointEndpoints.getExchangePoint, exchangePointCode))
    }

    override suspend fun cancelExchange(exchangePointCode: String) {
        identityServerCall {
            deleteUsingRouteEntry<EmptyResponse>(withCode(ExchangePointEndpoints.cancelExchange, exchangePointCode))
        }
    }

    /**
     * Returns the adder's keys once its encryption key is shown to be signed by its device key.
     */
    override suspend fun getAdderAndProvideNewDeviceKeys(
        exchangePointCode: String,
        newDeviceName: String,
        newDeviceSignatureKeyPair: SignatureKeyPair,
        newDeviceTemporaryAsymmetricKeyPair: AsymmetricAuthenticatedEncryptionKeyPair
    ): Pair<SignaturePublicKey, AsymmetricAuthenticatedEncryptionPublicKey> {
        // The temporary encryption public key is signed with the new device's signature secret
        // key, which ties it to the signature public key sent in the same request.
        val request = SupplyNewDeviceTemporaryKeysRequest(
            newDeviceName,
            DeviceType.getCurrentDeviceType(),
            newDeviceSignatureKeyPair.publicKey,
            CryptoSignature.sign(newDeviceTemporaryAsymmetricKeyPair.publicKey, newDeviceSignatureKeyPair.secretKey)
        )
        // The response is the exchange point; it is read here only for the adder's public key and
        // signed encryption key.
        val exchangePoint = identityServerCall {
            patchUsingRouteEntry<ExchangePoint>(withCode(ExchangePointEndpoints.supplyNewDeviceTemporaryKeys, exchangePointCode)) { _, _ ->
                setBody(request)
            }
        }
        return exchangePoint.adderPublicKey to CryptoSignature.verifyAndReturnData(exchangePoint.adderAsymmetricEncryptionKey, exchangePoint.adderPublicKey)
    }

    override suspend fun provideOnboardingPackage(
        exchangePointCode: String,
        adderEncryptionSecretKey: AsymmetricAuthenticatedEncryptionSecretKey,
        newDevice: Device,
        newDeviceEncryptionPublicKey: AsymmetricAuthenticatedEncryptionPublicKey
    ) {
        // The package carries the new device record, the serialized universal key set and the sync
        // symmetric key. Both keys are required, and !! throws when either is missing.
        val onBoardingPackage = NewDeviceOnBoardingPackage(
            newDevice,
            clientKeyManagement.provideUniversalKeySet()!!.serializeToUByteArray(),
            clientKeyManagement.provideSyncSymmetricKey()!!
        )
        // The package is encoded as JSON with cryptoJson_2 and turned into bytes. It is then
        // encrypted to the new device's public key and authenticated with the adder's secret key,
        // so decrypting needs the matching secret key and the adder's public key.
        val encrypted = AsymmetricAuthenticatedEncryption.encrypt(
            cryptoJson_2.encodeToString(NewDeviceOnBoardingPackage.serializer(), onBoardingPackage).encodeToUByteArray(),
            newDeviceEncryptionPublicKey,
            adderEncryptionSecretKey
        )
        identityServerCall {
            patchUsingRouteEntry<EmptyResponse>(withCode(ExchangePointEndpoints.supplyOnBoardingPackage, exchangePointCode)) { _, _ ->
                setBody(EncryptedOnBoardingPackage(encrypted))
            }
        }
    }

    /**
     * Throws a union of AddDeviceUseCase.ExchangePointDoesntExist while the adder has not left the
     * package yet.
     */
    override suspend fun retrieveOnboardingPackage(
        exchangePointCode: String,
        temporaryDeviceAsymmetricKeyPair: AsymmetricAuthenticatedEncryptionKeyPair
    ): NewDeviceOnBoardingPackage {
        // The package is fetched first; the exchange point is read afterwards only to recover the
        // adder's encryption key for decryption.
        val encrypted = identityServerCall {
            getUsingRouteEntry<EncryptedOnBoardingPackage>(withCode(ExchangePointEndpoints.getOnBoardingPackage, exchangePointCode))
        }
        val exchangePoint = getCurrentExchangePoint(exchangePointCode)
        // The adder's key is used only after its signature checks against the adder's public key,
        // the same check made in getAdderAndProvideNewDeviceKeys.
        val adderEncryptionKey = CryptoSignature.verifyAndReturnData(exchangePoint.adderAsymmetricEncryptionKey, exchangePoint.adderPublicKey)
        // Decrypts with the temporary secret key and the adder's public key, which reverses the
        // encryption in provideOnboardingPackage.
        val decrypted = AsymmetricAuthenticatedEncryption.decrypt(encrypted.encryptedData, adderEncryptionKey, temporaryDeviceAsymmetricKeyPair.secretKey)
        // Reverses the encoding in provideOnboardingPackage: the bytes become text again, which is
        // decoded as JSON with the same cryptoJson_2 and serializer.
        return cryptoJson_2.decodeFromString(NewDeviceOnBoardingPackage.serializer(), decrypted.decodeFromUByteArray())
    }
}
