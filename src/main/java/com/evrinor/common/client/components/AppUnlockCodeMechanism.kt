/*
 * Holds startup back until an unlock code is given, but only when a stored "codeSet" flag is true.
 * That flag is read once from a storage named after the selected environment. The mutex starts
 * locked, so blockUntilCodeIsProvided suspends until provideUnlockCode stores a code and unlocks
 * it. The waiter then takes the code, clears it and sets the unlock-screen flow to false.
 */
package com.evrinor.common.client.components

import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.utils.storage.SlowKeyValueStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object AppUnlockCodeMechanism {
    // Starts locked; released by provideUnlockCode and taken again by blockUntilCodeIsProvided
    private val mutex = Mutex(true)

    private val storage by lazy {
        SlowKeyValueStorage(
            "commonKeyValueStorage-${selectedEnvironment.name}",
            Json
        )
    }

    private var unlockCode: String? = null
    private var codeProvided = false
    /**
     * A missing "codeSet" key and a stored JSON null both give false, so no code is required.
     */
    private val codeRequired = (storage.loadString("codeSet")?.let {
        storage.providedJson().decodeFromString<Boolean?>(it)
    } ?: false).also { println("Code required in init") }
    private val _shouldShowUnlockScreenFlow = MutableStateFlow(codeRequired && !codeProvided)

    fun shouldShowUnlockScreenFlow(): StateFlow<Boolean> = _shouldShowUnlockScreenFlow

    /**
     * When no code is required, this returns at once with the last stored code, or null.
     */
    suspend fun blockUntilCodeIsProvided(): String? {
        println("Code is required $codeRequired")
        if (!codeRequired) {
            return unlockCode
        }
        mutex.lock()
        val providedCode = unlockCode
        unlockCode = null
        _shouldShowUnlockScreenFlow.value = false
        return providedCode
    }

    fun provideUnlockCode(unlockCode: String) {
        println("Unlock provided")
        this.unlockCode = unlockCode
        mutex.unlock()
    }
}
