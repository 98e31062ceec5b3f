package com.evrinor.memento.common.components

internal actual suspend fun LocalStorageController.driveId(): String {
    // The drive id is the name of the personal root folder.
    return getPersonalRootFolder().name
}
