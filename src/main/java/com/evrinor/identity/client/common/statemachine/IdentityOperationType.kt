/*
 * Enumerates identity operations as OperationDescription values. Each constant pairs a text
 * supplier with a visibility flag. Notification and description texts both come from that
 * supplier. The operation-type label and icon are the same for every constant, and no constant has
 * under-progress content.
 */
package com.evrinor.identity.client.common.statemachine

import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.identity.common.localization.IdentityStrings
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The enum serializes by constant name, so the lambda and flag are never written out.
 */
@Serializable
enum class IdentityOperationType(val descriptionString: () -> String, val shouldShowToUser: Boolean = true) :
    OperationDescription {

    //Discover and registration operations
    REQUESTING_CODE({ IdentityStrings.identitySubmachineStrings.requestingCode }, shouldShowToUser = false),
    CLAIMING_CODE({ IdentityStrings.identitySubmachineStrings.claimingCode }),
    EXCHANGING_DEVICE_INFORMATION({
                                      IdentityStrings.identitySubmachineStrings.exchangingInformation
                                  }, shouldShowToUser = false),
    ADDING_DEVICE({ IdentityStrings.identitySubmachineStrings.addingDevice }),
    REMOVING_DEVICE({ IdentityStrings.identitySubmachineStrings.removingDevice }),
    GETTING_ALL_DEVICES({ IdentityStrings.identitySubmachineStrings.gettingAllDevices }, shouldShowToUser = false),
    MODIFYING_DEVICE({ IdentityStrings.identitySubmachineStrings.modifyingDevice });

    /**
     * Only REQUESTING_CODE, EXCHANGING_DEVICE_INFORMATION and GETTING_ALL_DEVICES return false;
     * the other four use the default true.
     */
    override fun showToUser(): Boolean {
        return this.shouldShowToUser
    }

    /**
     * Set once per constant when the enum class initializes, so every use of a constant reports
     * that same instant.
     */
    override val timeStarted: Instant = Clock.System.now()

    override fun notificationContent(): String {
        return descriptionString()
    }

    override fun description(): String {
        return descriptionString()
    }

    override fun underProgressContent(): String? {
        return null
    }

    override fun operationTypeDescription(): String {
        return IdentityStrings.identitySubmachineStrings.operationsLabel
    }

    override fun operationTypeIcon(): EvriNorDrawable {
        return EvriNorDrawables.operationsIcon
    }
}
