/*
 * Lists the memento-user operations and describes each one for operation displays. The text comes
 * from a localized-string lambda, and every entry shares the operations label and icon. All three
 * entries set show to false.
 */
package com.evrinor.memento.client.common.statemachine.memento_user

import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.statemachine.OperationDescription
import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.identity.common.localization.IdentityStrings
import com.evrinor.memento.common.localization.MementoStrings
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class MementoUserOperationType(
    val descriptionString: () -> String,
    val show: Boolean
) : OperationDescription {


    REQUESTING_USER_SYNC(
        descriptionString = { MementoStrings.mementoUserSubMachineStrings.requestingSync },
        show = false
    ),

    UPDATING_USER_SYNC(
        descriptionString = { MementoStrings.mementoUserSubMachineStrings.updatingSync },
        show = false
    ),

    REQUESTING_USER_CREATION(
        descriptionString = { MementoStrings.mementoUserSubMachineStrings.creatingUser },
        show = false
    );

    /**
     * This is set once per constant when the enum initializes, so it records load time rather than
     * when an operation started.
     */
    override val timeStarted: Instant = Clock.System.now()

    override fun description(): String = descriptionString()

    override fun underProgressContent(): String? = null

    override fun notificationContent(): String = descriptionString()

    override fun operationTypeDescription(): String = IdentityStrings.identitySubmachineStrings.operationsLabel

    override fun operationTypeIcon(): EvriNorDrawable = EvriNorDrawables.operationsIcon

    override fun showToUser(): Boolean = show

}
