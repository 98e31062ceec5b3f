package com.evrinor.identity.common.usecase.devices

import com.evrinor.common.model.crypto.DeviceType
import com.evrinor.common.test.testRootUniversalKeySet
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptedData
import com.evrinor.crypto.ppe.aead.AsymmetricAuthenticatedEncryptionPublicKey
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData

class FakeServerAddDeviceUseCase : AddDeviceUseCase.AddDeviceUseCaseServer {
    override fun addDevice(addDeviceRequest: AddDeviceRequest) {
        val rootPublicKey = testRootUniversalKeySet.signatureKeyPair.publicKey
        // The returned last link is thrown away. The call is made only for its own checking of the
        // chain against these two keys.
        addDeviceRequest.newDevice.deviceIdentityChain.validateAndReturnLastLink(
            rootPublicKey,
            addDeviceRequest.userPublicKey
        )
    }

    override fun createExchangePoint(
        adderPublicKey: SignaturePublicKey,
        adderAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>,
        adderUserId: String
    ): String {
        // Every caller gets the same code, so two exchanges started in one test cannot be told
        // apart by it.
        return "123456789"
    }

    override fun provideNewDeviceInfoToExchangePoint(
        hashedExchangePointCode: String,
        newDeviceName: String,
        newDeviceType: DeviceType,
        newPublicKey: SignaturePublicKey,
        newAsymmetricEncryptionKey: SignedData<AsymmetricAuthenticatedEncryptionPublicKey>
    ): ExchangePoint {
        TODO()
    }

    override fun getExchangePoint(hashedExchangePointCode: String): ExchangePoint {
        TODO("not implemented yet")
    }

    override fun setOnboardingPackage(
        hashedExchangePointCode: String,
        onboardingPackage: AsymmetricAuthenticatedEncryptedData
    ) {
    }

    override fun getEncryptedOnboardingPackage(hashedExchangePointCode: String): AsymmetricAuthenticatedEncryptedData {
        TODO("not implemented yet")
    }

    override fun cancelExchange(hashedExchangePointCode: String) {
        TODO("not implemented yet")
    }
}
