/*
 * Renders the perspective screen as one fixed text, holding no state.
 */
package com.evrinor.memento.client.compose.screens

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun universalPerspectiveScreenComposable() {
    Text("Perspective memento")
}
