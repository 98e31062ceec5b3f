/*
 * Builds the large welcome screen's column: title, subtitle, instructions, then the storage
 * provider tiles. The stored height decides which spacers appear and whether the title uses the
 * hero or h2 style, so taller screens get more vertical room. The scroll state, coroutine scope,
 * provider list and selection handler pass unchanged into MementoWelcomeScreenLargeBoxContent,
 * which gives them to ProviderTileRow and wraps each tile in SelectStorageLarge.
 */
package com.evrinor.memento.client.compose.screens.welcome

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evrinor.common.client.compose.EvriNorTextStyles
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

import kotlinx.coroutines.CoroutineScope

/**
 * Column content of [MementoWelcomeScreenLarge]: title, subtitle, instructions and the storage provider choices.
 * Spacing and title style depend on the available [height].
 */
internal class MementoWelcomeScreenLargeContent(
    private val height: Dp,
    private val scrollState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val supportedStorageProviders: List<SupportedStorageProviderType>,
    private val storageProviderHandler: (SupportedStorageProviderType) -> Unit
) : @Composable () -> Unit {

    /**
     * The class implements a composable function type, so an instance can be passed wherever a
     * composable lambda is expected; calling it runs this body.
     */
    @Composable
    override fun invoke() {
        Column {
            // The top gap appears only above 600 dp. At 620 dp this gap shows, but the title is h2
            // and has no gap below it, since both of those follow the 650 dp test.
            if (height > 600.dp) {
                Spacer(modifier = Modifier.height(32.dp))
            }
            // The 120 dp side padding and two-line limit keep the title narrow; longer text is cut
            // at two lines.
            Text(
                text = MementoStrings.mementoAddRemoteStorageStrings.title,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(start = 120.dp, end = 120.dp),
                color = MaterialTheme.colors.primary,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style =
                if (height > 650.dp) {
                    EvriNorTextStyles.hero
                } else {
                    EvriNorTextStyles.h2
                }

            )
            // This uses the same 650 dp threshold as the title style, so the hero title is always
            // followed by a 32 dp gap and h2 never is.
            if (height > 650.dp) {
                Spacer(modifier = Modifier.height(32.dp))
            }
            Text(
                text = MementoStrings.mementoAddRemoteStorageStrings.subtitle,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 50.dp),
                textAlign = TextAlign.Center,
                style = EvriNorTextStyles.h4
            )
            // No spacer in the 350..440 dp height range
            if (!(height <= 440.dp && height >= 350.dp)) {
                // The gap shows below 350 dp or above 440 dp. At 300 dp it shows; at 400 dp it
                // does not.
                Spacer(modifier = Modifier.height(40.dp))
            }
            Text(
                text = MementoStrings.mementoAddRemoteStorageStrings.instructions,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp),
                textAlign = TextAlign.Center,
                style = EvriNorTextStyles.body
            )
            // Above 440 dp the instructions get a gap on both sides. From 350 to 440 dp they get
            // neither, and below 350 dp only the gap above them.
            if (height > 440.dp) {
                Spacer(modifier = Modifier.height(40.dp))
            }
            // The box fills the width and centres the tile row horizontally.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                MementoWelcomeScreenLargeBoxContent(
                    scrollState,
                    coroutineScope,
                    supportedStorageProviders,
                    height,
                    storageProviderHandler
                )
            }
        }
    }

}

/**
 * The large layout's provider tiles, under content laid out for the given height.
 */
@Composable
internal fun MementoWelcomeScreenLargeBoxContent(
    scrollState: LazyListState,
    coroutineScope: CoroutineScope,
    supportedStorageProviders: List<SupportedStorageProviderType>,
    height: Dp,
    storageProviderHandler: (SupportedStorageProviderType) -> Unit,
) {
    // Each provider is rendered by SelectStorageLarge, and its selection is forwarded unchanged to
    // storageProviderHandler.
    ProviderTileRow(scrollState, coroutineScope, supportedStorageProviders) { SelectStorageLarge(it) { storageProviderHandler(it) } }
}
