/*
 * Gives composable callers the mutable progress card state returned by the overlay providers'
 * extractor, so they can read or set it.
 */
package com.evrinor.memento.client.compose.screens.file_browser.file_browser_screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evrinor.common.client.compose.overlay.OverlayProviders

@Composable
internal fun showProgressBoxState(): MutableState<OverlayProviders.ProgressCardState> =
    OverlayProviders.progressCardStateExtractor()
