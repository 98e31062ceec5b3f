/*
 * Fetches usage statistics from a named server and accepts them only after checking that server's
 * signature. The GET goes to the basic usage endpoint on targetServer, and the body arrives as
 * SignedData holding a Result. CryptoSignature checks it against targetServerPublicKey and yields
 * the JSON text, which cryptoJson_2 decodes into a Result. A Success carrying ServerBasicUsageInfo
 * is returned, and each failure case rethrows the exception the server sent.
 */
package com.evrinor.common.client.usecase

import com.evrinor.common.endpoints.EvriNorServerEndpoints
import com.evrinor.common.model.CommonServerException
import com.evrinor.common.model.UseCaseException
import com.evrinor.common.model.general.CommonServerFailure
import com.evrinor.common.model.general.Result
import com.evrinor.common.model.general.Success
import com.evrinor.common.model.general.UseCaseFailure
import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfo
import com.evrinor.common.usecase.monitoring.ServerBasicUsageInfoUseCase
import com.evrinor.crypto.ppe.signatures.CryptoSignature
import com.evrinor.crypto.ppe.signatures.SignaturePublicKey
import com.evrinor.crypto.ppe.signatures.SignedData
import com.evrinor.crypto.ppe.utils.cryptoJson_2

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class ClientServerBasicUsageInfoUseCaseImpl(
    private val httpClientWithPrivilegedAuthenticator: HttpClient
) : ServerBasicUsageInfoUseCase.ClientServerBasicUsageInfoUseCase {

    @Throws(CommonServerException::class, UseCaseException::class)
    override suspend fun getServerBasicUsageInfo(
        targetServer: String,
        targetServerPublicKey: SignaturePublicKey
    ):ServerBasicUsageInfo {
        val usageInfoResult: SignedData<Result> =
            httpClientWithPrivilegedAuthenticator.get(
                EvriNorServerEndpoints.CommonMonitoringEndpoints.basicUsageInfo.withHost(
                    targetServer
                )
            ).body()
        // The signature check runs before decoding, so the JSON is parsed only after
        // CryptoSignature has returned its text for targetServerPublicKey.
        val stringData: String = CryptoSignature.verifyAndReturnDataAsString(
            usageInfoResult,
            targetServerPublicKey
        )

        // The when has no else branch, so these three subtypes are every Result the decoder can
        // produce.
        return when (val result = cryptoJson_2.decodeFromString(Result.serializer(), stringData)) {
            is Success -> {
                if(result.data is ServerBasicUsageInfo) {
                    result.data as ServerBasicUsageInfo
                } else {
                    // Any other Success payload ends in a RuntimeException that names the decoded
                    // result.
                    throw RuntimeException("Unexpected type $result")
                }
            }
            is CommonServerFailure -> {
                println(result.exception)
                throw result.exception
            }
            is UseCaseFailure -> {
                println("Use case exception !!! ------------------------------------------------------------------- !!!")
                println(result.exception)
                throw result.exception
            }
        }
    }
}
