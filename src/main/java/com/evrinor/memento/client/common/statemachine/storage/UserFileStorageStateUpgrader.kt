package com.evrinor.memento.client.common.statemachine.storage

object UserFileStorageStateUpgrader {
    /** Only the current version exists, so the stored state is returned as it is. */
    fun upgrade(data: UserFileStorageStateDataModelMarker): UserFileStorageState {
        return when (data) {
            is UserFileStorageState -> data
        }
    }
}
