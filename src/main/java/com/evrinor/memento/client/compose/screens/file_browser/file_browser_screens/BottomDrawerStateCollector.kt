/*
 * Collects bottom sheet values and, once the sheet is Hidden, clears showBottomDrawer in the
 * shared UI state so the flag follows the sheet. Expanded and HalfExpanded change nothing.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class BottomDrawerStateCollector(private val fileBrowserUiStateDelegate: MutableState<FileBrowserLocalProviders.FileBrowserUiState>) : FlowCollector<ModalBottomSheetValue> {
    override suspend fun emit(value: ModalBottomSheetValue) {
        when (value) {
            ModalBottomSheetValue.Hidden -> {
                // Copies and writes only while the flag is still true, so repeated Hidden values
                // cause no extra writes.
                if (fileBrowserUiStateDelegate.value.showBottomDrawer) {
                    fileBrowserUiStateDelegate.value = fileBrowserUiStateDelegate.value.copy(
                        showBottomDrawer = false
                    )
                }
            }
            ModalBottomSheetValue.Expanded -> {}
            ModalBottomSheetValue.HalfExpanded -> {}
        }
    }
}
