/*
 * Returns the personal root folder's name as the drive identifier string.
 */
package com.evrinor.memento.common.components

internal suspend fun LocalStorageController.driveId(): String {
    return getPersonalRootFolder().name
}
