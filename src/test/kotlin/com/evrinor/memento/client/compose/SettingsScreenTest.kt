/*
 * Draws MementoSettingsScreen from a registered device's whole state through showScreen, which is
 * handed the list sent to record actions. The first test walks the whole menu and checks that each
 * entry shows a text from its page. The second opens the locked account page, with a sendOn
 * predicate that excludes UserRequestedDeleteUserAccount. It then checks that the deletion request
 * is recorded only after OK, not after Cancel.
 */
package com.evrinor.memento.client.compose

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.legal.OpenSourceLicences
import com.evrinor.common.statemachine.Action
import com.evrinor.identity.client.common.statemachine.UserRequestedDeleteUserAccount
import com.evrinor.memento.client.common.legal.PrivacyPolicy
import com.evrinor.memento.client.common.legal.Terms
import com.evrinor.memento.client.common.storage.StorageTestDevice
import com.evrinor.memento.client.compose.screens.settings.MementoSettingsScreen
import com.evrinor.memento.common.localization.MementoStrings
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * The settings screen in its large layout, drawn from the whole state of a registered user's
 * device; the account's deletion is recorded, not carried out.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val sent = CopyOnWriteArrayList<Action>()
    /**
     * A getter, so the strings object is looked up again on each use.
     */
    private val menu get() = MementoStrings.mementoSettingsScreenStrings

    @Test
    fun eachMenuEntryOpensItsPage() {
        val device = runBlocking { StorageTestDevice.start("settings").apply { register("sam@example.com") } }
        runComposeUiTest {
            // The second argument is false here and true in the locked account test.
            showScreen(device, sent) { MementoSettingsScreen(it, false) }
            // The menu comes first, so a page's title that repeats its entry is the second node.
            for ((entry, page) in listOf(
                menu.accountManagement to MementoStrings.accountManagementStrings.accountEmail,
                menu.synchronization to MementoStrings.mementoSyncChangesStrings.noChanges,
                menu.about to MementoStrings.aboutMementoStrings.version,
                menu.impressum to MementoStrings.impressumStrings.text,
                menu.termsOfUse to Terms.content,
                menu.privacyPolicy to PrivacyPolicy.content,
                menu.openSourceLicenses to OpenSourceLicences.licences,
                menu.manageDevices to "Laptop",
            )) {
                onAllNodesWithText(entry)[0].performScrollTo().performClick()
                // entry names the condition in a timeout failure. substring is used because the
                // page text may sit inside a longer text.
                waitUntil(entry, 30_000) { onAllNodes(hasText(page, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun theLockedAccountPageShowsTheEmailAndPlanAndAsksBeforeTheAccountIsDeleted() {
        val device = runBlocking { StorageTestDevice.start("account").apply { register("ann@example.com") } }
        val strings = MementoStrings.accountManagementStrings
        runComposeUiTest {
            // The locked layout is selected by passing true.
            showScreen(device, sent, sendOn = { it != UserRequestedDeleteUserAccount }) { MementoSettingsScreen(it, true) }
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("ann@example.com")).fetchSemanticsNodes().isNotEmpty() }
            // The subscription line must name the free plan.
            onNodeWithText(strings.yourSubscription(strings.free)).assertExists()
            // Locked to the account, the menu leads nowhere else.
            onNodeWithText(menu.impressum).performClick()
            // The click on another entry must not bring up its page.
            onNodeWithText(MementoStrings.impressumStrings.text).assertDoesNotExist()

            onNodeWithText(strings.deleteAccount).performScrollTo().performClick()
            onNodeWithText(strings.deleteAccountConfirmation).assertExists()
            onNodeWithText("Cancel").performClick()
            onNodeWithText(strings.deleteAccountConfirmation).assertDoesNotExist()
            // Cancel must close the confirmation without recording a deletion request.
            assertEquals(false, UserRequestedDeleteUserAccount in sent)

            onNodeWithText(strings.deleteAccount).performScrollTo().performClick()
            onNodeWithText("OK").performClick()
            // Lets the click's action be recorded before counting; exactly one request must be
            // present.
            waitForIdle()
            assertEquals(1, sent.count { it == UserRequestedDeleteUserAccount })
        }
    }
}
