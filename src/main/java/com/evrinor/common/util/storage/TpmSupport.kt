package com.evrinor.common.util.storage

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import samples.Samples
import tss.TpmException
import tss.TpmFactory
import tss.tpm.TPM2B_DIGEST_SYMCIPHER
import tss.tpm.TPMA_OBJECT
import tss.tpm.TPMS_PCR_SELECTION
import tss.tpm.TPMS_SENSITIVE_CREATE
import tss.tpm.TPMS_SYMCIPHER_PARMS
import tss.tpm.TPMT_PUBLIC
import tss.tpm.TPMT_SYM_DEF_OBJECT
import tss.tpm.TPM_ALG_ID

object TpmSupport {

    val logger: Logger = LoggerFactory.createLogger("TpmSupport")

    /**
     * Returns true if TPM is present. False otherwise.
     */
    fun isTpmPresent(): Boolean {
        // Only TpmException counts as "no TPM"; any other exception propagates to the caller.
        try {
            val tpm = TpmFactory.platformTpm()
            try {
            tpm?.let {
                // Asking for 10 random bytes is a cheap probe that succeeds only if the TPM
                // actually answers.
                it.GetRandom(10)
                return true
            }
            } finally {
                tpm?.close()
            }
        } catch (exception: TpmException) {
            return false
        }
        return false
    }

    /**
     * Decrypts with the same TPM primary key as encryptData, using the IV that encryptData was
     * given.
     */
    fun decryptData(data: UByteArray, initializationVector: UByteArray): UByteArray {



        // Assumes a TPM is available; isTpmPresent is the check for that.
        val tpm = TpmFactory.platformTpm()
        try {

        // Create a CFB encrypt/decrypt AES key
        val keyDuponterPublicTemplate =  TPMT_PUBLIC (
            TPM_ALG_ID.SHA256,
            TPMA_OBJECT (
                    TPMA_OBJECT.decrypt, // A key may be used for decryption
                    TPMA_OBJECT.sign, // A key can be used for signing
                    TPMA_OBJECT.fixedParent, // Parents can't change
                    TPMA_OBJECT.fixedTPM, // Can't be duplicated
                    TPMA_OBJECT.userWithAuth, // User role authorization allowed
                    TPMA_OBJECT.sensitiveDataOrigin // Created by TPM
            ),
            byteArrayOf(), // No authPolicy
            // Define the parameters of an AES key
            TPMS_SYMCIPHER_PARMS (
                    TPMT_SYM_DEF_OBJECT ( // AES_256_CFB
                    TPM_ALG_ID.AES,
                    256,
                    TPM_ALG_ID.CFB
                )
            ),
        // Empty unique identifier
        TPM2B_DIGEST_SYMCIPHER()
        )

        // The same template and sensitive data under the owner hierarchy make the TPM regenerate
        // the same primary key on every call. This only holds if the template here stays identical
        // to the one in encryptData, and the key changes if the owner hierarchy is cleared.
        val duponterSensitiveCreate= TPMS_SENSITIVE_CREATE( Samples.nullVec, Samples.nullVec)

        // Create an AES key in the parent and get a copy of the key returned as a
        // TPMT_PUBLIC structure
        val duponterResponse = tpm.CreatePrimary(
            tpm._OwnerHandle, duponterSensitiveCreate, keyDuponterPublicTemplate,
            Samples.nullVec, arrayOf<TPMS_PCR_SELECTION>()
        )

        val duponterHandle = duponterResponse.handle


        // decrypt the data
        try {
        val decryptedResponse = tpm.EncryptDecrypt(
            duponterHandle, // The key used for decryption
            1, // 1 for decryption, 0 for encryption
            TPM_ALG_ID.CFB, // The cipher mode
            initializationVector.asByteArray(),// The IV for the decryption
            data.asByteArray()
        )

        // CFB needs no padding, so the output is the same length as the input.
        return decryptedResponse.outData.asUByteArray()
        } finally {
            tpm.FlushContext(duponterHandle)
        }
        } finally {
            tpm.close()
        }
    }

    /**
     * Encrypts with a primary key that the TPM regenerates from the template; nothing is stored
     * outside the TPM.
     */
    fun encryptData( data: UByteArray, initializationVector: UByteArray) : UByteArray {
        val tpm = TpmFactory.platformTpm()
        try {

        // Create a CFB encrypt/decrypt AES key
        val keyDuponterPublicTemplate =  TPMT_PUBLIC (
            TPM_ALG_ID.SHA256,
            TPMA_OBJECT (
                TPMA_OBJECT.decrypt, // A key may be used for decryption
                TPMA_OBJECT.sign, // A key can be used for signing
                TPMA_OBJECT.fixedParent, // Parents can't change
                TPMA_OBJECT.fixedTPM, // Can't be duplicated
                TPMA_OBJECT.userWithAuth, // User role authorization allowed
                TPMA_OBJECT.sensitiveDataOrigin // Created by TPM
            ),
            byteArrayOf(), // No authPolicy
            // Define the parameters of an AES key
            TPMS_SYMCIPHER_PARMS (
                TPMT_SYM_DEF_OBJECT ( // AES_256_CFB
                    TPM_ALG_ID.AES,
                    256,
                    TPM_ALG_ID.CFB
                )
            ),
            // Empty unique identifier
            TPM2B_DIGEST_SYMCIPHER()
        )

        val duponterSensitiveCreate= TPMS_SENSITIVE_CREATE( Samples.nullVec, Samples.nullVec)

        // Create an AES key in the parent and get a copy of the key returned as a
        // TPMT_PUBLIC structure
        val duponterResponse = tpm.CreatePrimary(
            tpm._OwnerHandle, duponterSensitiveCreate, keyDuponterPublicTemplate,
            Samples.nullVec, arrayOf<TPMS_PCR_SELECTION>()
        )

        val duponterHandle = duponterResponse.handle


        // encrypt the data

        try {
        val encryptedResponse = tpm.EncryptDecrypt(
            duponterHandle, // The key used for encryption
            0,                  // 1 for decryption, 0 for encryption
            TPM_ALG_ID.CFB,     // The cipher mode
            initializationVector.asByteArray(),                // The IV for the encryption
            data.asByteArray()
        )
        return encryptedResponse.outData.asUByteArray()
        } finally {
            tpm.FlushContext(duponterHandle)
        }
        } finally {
            tpm.close()
        }
    }
}
