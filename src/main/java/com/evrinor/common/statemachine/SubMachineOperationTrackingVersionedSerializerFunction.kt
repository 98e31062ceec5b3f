package com.evrinor.common.statemachine

import com.evrinor.utils.versioning.DataClassClone

/**
 * Enum containing all Serializers.
 */
internal enum class SubMachineOperationTrackingVersionedSerializer(val clazz: (SubMachineOperationTracking<*>) -> DataClassClone<SubMachineOperationTracking<OperationDescription>>)  {

    /**
     * Only entry: clazz turns any SubMachineOperationTracking into a clone through the companion
     * factory.
     */
    SubMachineOperationTrackingSerializer1(SubMachineOperationTrackingClone.Companion::fromOriginalSubMachineOperationTracking)

}
