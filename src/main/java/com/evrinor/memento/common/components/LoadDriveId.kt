package com.evrinor.memento.common.components

suspend fun LocalStorageController.loadDriveId(): String {
    // The drive id is the name of the personal root folder.
    return getPersonalRootFolder().name
}
