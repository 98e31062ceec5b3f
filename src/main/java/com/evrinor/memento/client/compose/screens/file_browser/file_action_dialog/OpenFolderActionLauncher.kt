/*
 * Wraps a folder-opened report as a value of the suspend function type taking a CoroutineScope, so
 * it can go wherever such a function is expected; it ignores the scope and uses only the stored
 * callback and folder.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_action_dialog

import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.PresentableFileItemNode
import com.evrinor.memento.client.common.statemachine.storage.UserOpenedActionFolder
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that reports the opened folder to the state machine.
 */
internal class OpenFolderActionLauncher(private val processAction: (Action) -> Unit, private val folder: PresentableFileItemNode) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Each invocation sends a new UserOpenedActionFolder for the same folder.
        processAction(UserOpenedActionFolder(folder))
    }
}
