/*
 * Builds a deferred folder creation that runs only when the returned suspend function is called.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.memento.common.model.files.MementoFolder

/**
 * The cast throws if the action is not a UserRequestedFolderCreation.
 */
fun createFolderOperation(action: FileStorageAction): suspend () -> MementoFolder = {
    (action as UserRequestedFolderCreation).let {
        action.destinationFolder.createFolder(action.name)
    }
}
