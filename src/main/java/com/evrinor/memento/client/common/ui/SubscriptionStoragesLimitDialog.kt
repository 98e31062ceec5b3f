/*
 * Builds a dialog for when the number of remote storages is above the subscription's storage
 * limit, with rows for choosing which storages to keep. createStorageSubscriptionLimitDialog
 * returns a composable lambda. When that lambda is composed, it remembers the keep list and the
 * removal-button flag as mutable state. It hands them, with the count to remove, to
 * SubscriptionStoragesLimitContent inside a fixed-size card over a dimmed backdrop.
 * StorageWithCheckboxForLimit draws one storage as a checkbox, icon and name, and reports each
 * toggle through onPress so the caller can update its selection.
 */
package com.evrinor.memento.client.common.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.communicator
import com.evrinor.common.client.compose.composeColor
import com.evrinor.common.client.compose.shared.DialogBackground
import com.evrinor.memento.client.compose.screens.getIconForController
import com.evrinor.memento.common.usecase.remote_storage.RemoteStorageProviderRecord
import com.evrinor.payments.model.EvriNorSubscription
import com.evrinor.payments.model.MementoSubscriptionsProducts

/**
 * State is created with remember inside the returned lambda, so it lives as long as that lambda
 * stays in composition, not as long as this function call.
 */
fun createStorageSubscriptionLimitDialog(
    storagesLimit: UInt,
    storages: Map<String, RemoteStorageProviderRecord>,
    currentSubscription: EvriNorSubscription
): @Composable () -> Unit {
    return {
        val communicator = communicator()
        val coroutineScope = rememberCoroutineScope()
        // Every storage starts out in the keep list, and the content receives the state holder
        // itself so it can change the selection.
        val keepList = remember { mutableStateOf(storages.keys) }
        val removeButtonEnabled = remember { mutableStateOf(true) }
        // Unsigned arithmetic: for example, 5 storages with a limit of 3 gives 2 storages to
        // remove.
        val numberOfAccountsToRemove = storages.size.toUInt() - storagesLimit
        // Turns the product's enum-style name into display form, for example a name PLUS becomes
        // Plus.
        val currentSubscriptionName = MementoSubscriptionsProducts.Version1.fromProduct(currentSubscription.product).name.lowercase()
                       .replaceFirstChar { it.uppercase() } //Upper case first letter


        // The backdrop is Primary900 at 70% alpha and has no content of its own.
        DialogBackground(EvriNorColors.Primary900.composeColor().copy(alpha = 0.7f)) { }
        Card(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .width(500.dp)
                .height(700.dp)
            ,
            elevation = 6.dp
        ) {
            // Mutable state holders are passed rather than values, so changes made inside the
            // content recompose against the same remembered state.
            SubscriptionStoragesLimitContent(
                subscriptionName = currentSubscriptionName,
                storagesLimit = storagesLimit,
                storages = storages,
                keepList = keepList,
                enableRemovalButton = removeButtonEnabled,
                numberOfAccountsToRemove = numberOfAccountsToRemove,
                coroutineScope = coroutineScope,
                communicator = communicator
            )
        }
    }
}

@Composable
fun StorageWithCheckboxForLimit(
    startAsSelected: Boolean,
    storageId: String,
    remoteRecord: RemoteStorageProviderRecord,
    onPress: (id: String, isSelected: Boolean) -> Unit
) {
    // rememberSaveable restores the selection after recreation, so startAsSelected only sets the
    // value when nothing was saved.
    var isSelected = rememberSaveable() {
        mutableStateOf(startAsSelected)
    }
    Row(
        modifier = Modifier
            .clickable {
                isSelected.value = !isSelected.value
                onPress(storageId, isSelected.value)
            }
            .padding(top = 8.dp, bottom = 8.dp)
            .height(24.dp)
            .fillMaxWidth()
        ,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start
        ) {
        Checkbox(
            checked = isSelected.value,
            onCheckedChange = { newState ->
                isSelected.value = newState
                onPress(storageId, newState)
            },
            modifier = Modifier.scale(0.8f)
        )
        // The icon is chosen from the storage type, and its description serves as the image's
        // content description.
        Image(
            painter = getIconForController(remoteRecord.storageType).asPainter(),
            contentDescription = getIconForController(remoteRecord.storageType).description(),
            modifier = Modifier.size(20.dp)
        )
        // Long storage names are cut to one line with an ellipsis so they fit the 24 dp row
        // height.
        Text(
            text = remoteRecord.remoteStorageMementoName,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp),
            color = EvriNorColors.Shade800.composeColor(),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
