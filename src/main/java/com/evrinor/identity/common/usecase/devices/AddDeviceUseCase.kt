/*
 * Defines the contract for adding a device to an account through a shared exchange point: a sealed
 * family of serializable errors, plus matching client and server interfaces. Client methods take
 * the exchange point code as the user has it, while the server methods that look up a point take a
 * hash of that code. Both sides pass public keys, and the server only ever receives encryption
 * keys wrapped in SignedData and the onboarding package in encrypted form. The key types tie the
 * client calls together: the temporary key pair given when providing new device keys has the same
 * type as the pair later used to retrieve the onboarding package.
 */
package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.architecture.ClientUseCase
import com.evrinor.common.architecture.ServerUseCase
import com.evrinor.common.architecture.UseCase
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.crypto.Device
import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptedData
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionKeyPair
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionSecretKey
import com.evrinor.crypto.ppe.signatures.SignatureKeyPair
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.identity.common.localization.IdentityStrings
import kotlinx.serialization.Serializable

object AddDeviceUseCase : UseCase {

    /**
     * Being sealed, every error this use case raises is one of the subclasses declared here, and
     * being serializable lets them cross the client and server boundary. Each subclass fixes its
     * message at construction from IdentityStrings, so the text is resolved when the exception is
     * created.
     */
    @Serializable
    sealed class AddDeviceUseCaseException(override val message: String = "") : UseCaseException(message)

    @Serializable
    class StoredKeyMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.storedKeyMismatchException
    )

    @Serializable
    class UserLockedOrBanned : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.userLockedOrBanned
    )

    @Serializable
    class DeviceDoesntExist : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.deviceDoesntExist
    )

    @Serializable
    class DeviceChainMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.deviceChainMismatchException
    )

    @Serializable
    class StoredDeviceMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.storedDeviceMismatchException
    )

    @Serializable
    class DeviceIdMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.deviceIdMismatchException
    )

    @Serializable
    class PublicKeyMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.publicKeyMismatchException
    )

    @Serializable
    class UnexpectedIdentityListSizeException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.unexpectedIdentityListSizeException
    )

    @Serializable
    class IdentityChainMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.identityChainMismatchException
    )

    @Serializable
    class SignatureMismatchException : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.signatureMismatchException
    )

    @Serializable
    class ExchangePointDoesntExist : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.exchangePointDoesntExist
    )

    /**
     * This is the only error that carries data: limit is a serialized field and is also passed to
     * the message formatter, so a limit of 5 yields the localized text built for 5.
     */
    @Serializable
    class DeviceLimitReached(val limit: UInt) : AddDeviceUseCaseException(
        IdentityStrings.addDeviceUseCaseExceptionStrings.deviceLimitReached(limit)
    )


    /**
     * Suspending counterpart of the server contract, used on the devices that take part in adding
     * a new one.
     */
    interface AddDeviceUseCaseClient : ClientUseCase {
        // Adds a device directly from its name, type and signature public key and returns the
        // resulting Device model.
        suspend fun addDevice(
            deviceName: String,
            deviceType: DeviceType,
            newDevicePublicKey: SignaturePublicKey
        ): Device

        /**
         * Starts exchange point creation process
         *
         * @return exchange point code
         */
        suspend fun requestExchangePointCreation(): String


        // The code is passed as entered; the server lookup behind it is keyed by the hashed code.
        suspend fun getCurrentExchangePoint(exchangePointCode: String): ExchangePoint

        // Takes the plain code, while the server's cancelExchange takes the hashed one.
        suspend fun cancelExchange(exchangePointCode: String)

        /**
         * Provide new device keys to the exchange point
         *
         * @return A pair of adder's signature public key and adder's asymmetric authenticated encryption public key
         */
        suspend fun getAdderAndProvideNewDeviceKeys(
            exchangePointCode: String,
            newDeviceName: String,
            newDeviceSignatureKeyPair: SignatureKeyPair,
            newDeviceTemporaryAsymmetricKeyPair: AsymmetricAuthenticatedEncryptionKeyPair
        ): Pair<SignaturePublicKey, AsymmetricAuthenticatedEncryptionPublicKey>

        // The adder's secret key and the new device's public key are both asymmetric authenticated
        // encryption keys, and the server's setOnboardingPackage accepts only
        // AsymmetricAuthenticatedEncryptedData, so the package reaches the server encrypted.
        suspend fun provideOnboardingPackage(
            exchangePointCode: String,
            adderEncryptionSecretKey: AsymmetricAuthenticatedEncryptionSecretKey,
            newDevice: Device,
            newDeviceEncryptionPublicKey: AsymmetricAuthenticatedEncryptionPublicKey
        )

        // The temporary key pair must be the one whose public half was provided for this exchange
        // point. The result is a NewDeviceOnBoardingPackage, not the encrypted data the server
        // hands out.
        suspend fun retrieveOnboardingPackage(
            exchangePointCode: String,
            temporaryDeviceAsymmetricKeyPair: AsymmetricAuthenticatedEncryptionKeyPair
        ): NewDeviceOnBoardingPackage

    }

    /**
     * Blocking server-side contract: it stores and looks up exchange points and their encrypted
     * packages.
     */
    interface AddDeviceUseCaseServer : ServerUseCase {
        /**
         * Returns nothing, so any rejection has to be signalled by throwing.
         */
        fun addDevice(addDeviceRequest: AddDeviceRequest)
        /**
         * Records the adder's signature key, its signed encryption key and its user id, and
         * returns a String for the created point.
         */
        fun createExchangePoint(
            adderPublicKey: SignaturePublicKey,
            adderAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>,
            adderUserId: String
        ): String

        /**
         * @param hashedExchangePointCode hash of user defined exchange point code
         * @return exchange point
         */
        fun provideNewDeviceInfoToExchangePoint(
            hashedExchangePointCode: String,
            newDeviceName: String,
            newDeviceType: DeviceType,
            newPublicKey: SignaturePublicKey,
            newAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>
        ): ExchangePoint

        /**
         * @param hashedExchangePointCode hash of user defined exchange point code
         */
        fun setOnboardingPackage(
            hashedExchangePointCode: String,
            onboardingPackage: AsymmetricAuthenticatedEncryptedData
        )

        /**
         * @return exchange point corresponding to the hashedExchangePointCode
         */
        fun getExchangePoint(hashedExchangePointCode: String): ExchangePoint

        /**
         * @param hashedExchangePointCode hash of user defined exchange point code
         * @return encrypted onboarding package associated with the hashedExchangePointCode
         */
        fun getEncryptedOnboardingPackage(hashedExchangePointCode: String): AsymmetricAuthenticatedEncryptedData

        /**
         * Identifies the exchange point by the hashed code, like the other lookups here.
         */
        fun cancelExchange(hashedExchangePointCode: String)
    }
}
