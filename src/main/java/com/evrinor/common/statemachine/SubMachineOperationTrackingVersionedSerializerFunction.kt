/*
 * Lists the clone functions that turn a SubMachineOperationTracking of any operation type into a
 * clone typed over OperationDescription.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.versioning.DataClassClone

/**
 * Enum containing all Serializers: the clone functions of [SubMachineOperationTrackingVersionedSerializer].
 */
internal enum class SubMachineOperationTrackingVersionedSerializerFunction(val clazz: (SubMachineOperationTracking<*>) -> DataClassClone<SubMachineOperationTracking<OperationDescription>>)  {

    /**
     * The only entry, bound to the clone companion's factory through a function reference.
     */
    SubMachineOperationTrackingSerializer1(SubMachineOperationTrackingClone.Companion::fromOriginalSubMachineOperationTracking)

}
