/*
 * Two composables for the file browser's search flow. SearchAndResultsCards passes the search
 * results, per-storage states and three callbacks into one SearchAndResultsCard, whatever the
 * screen width. NavigatingToResultCard shows a loading animation with a tappable exit icon over
 * it, and hands closing back to the caller.
 */
package com.evrinor.memento.client.compose.screens.file_browser.search

import com.evrinor.common.client.compose.composeColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorColors
import com.evrinor.common.client.compose.asPainter
import com.evrinor.common.client.compose.smallOrLarge
import com.evrinor.identity.client.compose.screens.registration.LoadingAnimation
import com.evrinor.memento.client.common.statemachine.storage.SearchResultsOrFailure
import com.evrinor.memento.client.common.statemachine.storage.StorageIdTypeAndDisplayName
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.components.IndividualStorageState

@Composable
internal fun SearchAndResultsCards(
    searchResults: Map<StorageIdTypeAndDisplayName, SearchResultsOrFailure>,
    individualStorageStates: Map<String, IndividualStorageState>,
    scrollToStorage: (storageId: String) -> Unit,
    searchResultClicked: () -> Unit,
    dismissClicked: () -> Unit,
) {
    BoxWithConstraints {
        // Both sizes draw the large card, with its own query field.
        val card: @Composable () -> Unit = {
            SearchAndResultsCard(
                searchResults,
                individualStorageStates,
                false,
                scrollToStorage,
                searchResultClicked,
                dismissClicked
            )
        }
        // The same lambda goes to both branches, so the width check inside smallOrLarge never
        // changes what is drawn here.
        smallOrLarge(
            large = card,
            small = card,
        )
    }
}

@Composable
internal fun NavigatingToResultCard(isLargeScreen: Boolean, onClose: () -> Unit = {}) {
    // The icon is 40dp on large screens and 24dp otherwise.
    val iconSize = if (isLargeScreen) 40.dp else 24.dp

    // The animation is centred. The full-size Box is declared after it, so it draws on top and
    // pins the icon to the top-end corner.
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        LoadingAnimation()
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopEnd
        ) {
            // Padding comes before size and clickable, so the 24dp inset is not tappable and the
            // touch area matches the icon.
            val iconModifier = Modifier.padding(top = 24.dp, end = 24.dp).size(iconSize).clickable {
                // onClose defaults to an empty lambda, so a tap does nothing unless a caller
                // supplies it.
                onClose()
            }

            Image(
                painter = MementoDrawables.exitIcon.asPainter(),
                contentDescription = MementoDrawables.exitIcon.description(),
                modifier = iconModifier,
                colorFilter = ColorFilter.tint(EvriNorColors.Background.composeColor())
            )
        }
    }
}
