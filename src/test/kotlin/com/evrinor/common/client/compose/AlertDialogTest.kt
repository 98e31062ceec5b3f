/*
 * Composes a confirmation dialog and checks that its title and body are shown and that its two
 * buttons call the accept and refuse actions.
 */
package com.evrinor.common.client.compose

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.compose.shared.ConfirmationDialog
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogComposable
import com.evrinor.common.client.compose.shared.EvriNorAlertDialogText
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AlertDialogTest {
    @Test
    fun theDialogShowsItsTextsAndButtonsAndCallsItsActions() = runComposeUiTest {
        val calls = mutableListOf<String>()
        // The texts are the title, the body, the accept label and the refuse label, as the clicks
        // below show: "Delete" accepts and "Keep" refuses.
        val dialog = ConfirmationDialog(
            EvriNorAlertDialogText("Delete file?", "It cannot be restored.", "Delete", "Keep"),
            acceptAction = { calls += "accept" },
            refuseAction = { calls += "refuse" },
        )
        setContent {
            EvriNorTextStyles.evrinorFont = barlowFontFamily()
            EvriNorAlertDialogComposable(dialog)
        }
        onNodeWithText("Delete file?").assertExists()
        onNodeWithText("It cannot be restored.").assertExists()
        onNodeWithText("Delete").performClick()
        onNodeWithText("Keep").performClick()
        // Clicking Keep after Delete works only while the dialog is still composed, and the list
        // fixes the order of the two calls.
        assertEquals(listOf("accept", "refuse"), calls)
    }
}
