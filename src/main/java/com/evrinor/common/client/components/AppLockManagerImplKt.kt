/*
 * Registers one shared AppLockManager, built from the plain KeyValueStorage, the
 * EncryptedKeyValueStorage requested with the argument "appLockManagerStorage", and the given
 * unlock code, which may be null.
 */
package com.evrinor.common.client.components

import com.evrinor.utils.storage.EncryptedKeyValueStorage
import com.evrinor.utils.storage.KeyValueStorage
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

fun DI.MainBuilder.appLockManager(
    appUnlockCode: String?
) {
    bindSingleton<AppLockManager> {
        AppLockManagerImpl(
            instance<KeyValueStorage>(),
            instance<String, EncryptedKeyValueStorage>(arg = "appLockManagerStorage"),
            appUnlockCode
        )
    }
}
