/*
 * Sealed, serializable base for operation kinds whose OperationDescription text is the fixed
 * string each subclass passes to the constructor.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.statemachine.OperationDescription
import kotlinx.serialization.Serializable

@Serializable
sealed class RemoteStorageOperationType(val descriptionString: String) : OperationDescription {
    override fun description(): String {
        return descriptionString
    }
}
