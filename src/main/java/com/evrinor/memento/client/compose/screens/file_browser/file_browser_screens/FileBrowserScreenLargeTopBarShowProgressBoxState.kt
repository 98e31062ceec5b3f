/*
 * Returns the mutable progress card state from the overlay providers' extractor to composable
 * callers, through the same call that showProgressBoxState makes.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.common.client.compose.overlay.OverlayProviders

@Composable
internal fun FileBrowserScreenLargeTopBarShowProgressBoxState(): MutableState<OverlayProviders.ProgressCardState> =
    OverlayProviders.progressCardStateExtractor()
