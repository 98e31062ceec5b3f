/*
 * Builds the column for a subscription that allows fewer storages than are connected. The set of
 * kept ids and the removal button's enabled flag are MutableStates owned by the caller, so they
 * outlive this composable, and the caller decides when the button comes back on. Pressing the
 * button sends one UserRequestedRemoveStorage action per storage that is not kept, through the
 * communicator.
 */
package com.evrinor.memento.client.common.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.common.statemachine.Action
import com.evrinor.memento.client.common.statemachine.storage.UserRequestedRemoveStorage
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The storage limit dialog's content: a row with a checkbox per storage, a button that removes the
 * storages left unchecked (once no more than storagesLimit stay checked) and one that opens the
 * account management.
 */
@Composable
fun SubscriptionStoragesLimitContent(
    subscriptionName: String,
    storagesLimit: UInt,
    storages: Map<String, RemoteStorageProviderRecord>,
    keepList: MutableState<Set<String>>,
    enableRemovalButton: MutableState<Boolean>,
    numberOfAccountsToRemove: UInt,
    coroutineScope: CoroutineScope,
    communicator: (Action) -> Unit
) {
    val strings = MementoStrings.mementoAddRemoteStorageStrings
    Column(modifier = Modifier.padding(24.dp)) {
        Text(strings.storagesLimitTitle, style = EvriNorTextStyles.h3)
        Text(
            strings.storagesLimitExplanation(subscriptionName, storagesLimit),
            style = EvriNorTextStyles.body,
            modifier = Modifier.padding(vertical = 16.dp)
        )
        // weight(1f) gives the list only the height left after the texts and buttons, so the
        // buttons stay on screen however many storages there are.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by storage id. A toggle builds a new set (plus or minus the id) and
            // assigns it, and that assignment is what makes the rows and the button recompose.
            items(storages.entries.toList(), key = { it.key }) { (storageId, record) ->
                StorageWithCheckboxForLimit(storageId in keepList.value, storageId, record) { id, isSelected ->
                    keepList.value = if (isSelected) keepList.value + id else keepList.value - id
                }
            }
        }
        // The click first turns the flag off so a second click cannot resend removals. It then
        // removes keys minus kept: keys {a,b,c} with keep {a} sends actions for b and c. The
        // button is enabled only while the flag is on and kept ≤ limit, so a limit of 2 with 3
        // ticked keeps it off.
        Button(
            onClick = {
                enableRemovalButton.value = false
                (storages.keys - keepList.value).forEach { communicator(UserRequestedRemoveStorage(it)) }
            },
            enabled = enableRemovalButton.value && keepList.value.size.toUInt() <= storagesLimit,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The count on the label is the caller's numberOfAccountsToRemove, not one computed
            // from keepList.
            Text(strings.removeStorages(numberOfAccountsToRemove))
        }
        // The effect's suspend work runs in the caller's scope, so the click handler itself never
        // suspends.
        TextButton(
            onClick = { coroutineScope.launch { NavigateToAccountManagementEffect(communicator).invokeSuspend() } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(MementoStrings.accountManagementStrings.description)
        }
    }
}
