/*
 * With an empty temporary home directory and no settings properties, the selected environment is
 * STAGING and the memento address is the staging one.
 */
package com.evrinor.common.deployment

import kotlin.test.Test
import kotlin.test.assertEquals

class DefaultSettingsTest {
    @Test
    fun withoutSettingsTheProgramUsesStaging() {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("settings-home").toString())
        assertEquals(DeploymentEnvironment.STAGING, selectedEnvironment)
        assertEquals(AlternateServerAddress.Staging.memento, MementoServerAddressProviderImpl().mementoServerAddress)
    }
}
