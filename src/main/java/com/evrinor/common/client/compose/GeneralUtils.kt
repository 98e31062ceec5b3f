/*
 * Renders markdown content as plain Text, so no formatting is applied.
 */
package com.evrinor.common.client.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun Markdown(content: String) {
    Text(content)
}
