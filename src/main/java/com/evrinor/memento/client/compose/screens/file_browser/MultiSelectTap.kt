/*
 * Toggles the shared action-menu flag on each tap, but only on large screens. On other screens it
 * returns at once.
 */
package com.evrinor.memento.client.compose.screens.file_browser

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal suspend fun PointerInputScope.multiSelectTap(isLargeScreen: Boolean, showActionMenu: Ref.ObjectRef<MutableState<Boolean>>) {

    if (isLargeScreen) {
        // detectTapGestures suspends and keeps handling taps until the pointer input is cancelled.
        detectTapGestures(onTap = {
            showActionMenu.element.value = !showActionMenu.element.value
        }
        )
    }
}
