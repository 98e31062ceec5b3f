package com.evrinor.common.client

import com.evrinor.common.client.components.appLockManager
import com.evrinor.common.client.components.encryptionPersistor
import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.test.evrinorServerTestHelperJson
import com.evrinor.common.test.setupMockDeploymentKeySet
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.utils.TestHome
import org.kodein.di.DI

/**
 * The client DI as the program builds it: evrinorClientCommonDI, then the app lock and the persistor
 * as identityClientDI adds them, with the test root key of CommonServerTestHelper. The first call
 * points user.home at a temporary folder and selects the TEST environment.
 */
fun clientTestDI(customStorageName: String?, unlockCode: String? = null): DI {
    ClientTestSetup
    return DI {
        evrinorClientCommonDI(customStorageName = customStorageName)
        appLockManager(unlockCode)
        encryptionPersistor()
        setupMockDeploymentKeySet()
    }
}

object ClientTestSetup {
    init {
        TestHome.folder
        selectedEnvironment = DeploymentEnvironment.TEST
        CryptoInitializer.initialize(evrinorServerTestHelperJson)
    }
}
