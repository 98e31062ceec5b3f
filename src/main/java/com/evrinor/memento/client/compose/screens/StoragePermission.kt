package com.evrinor.memento.client.compose.screens

import androidx.compose.runtime.Composable

// No storage permission has to be requested here, so there is nothing to show
@Composable
fun StoragePermissionComposable(
    onDismiss: () -> Unit,
    onGranted: () -> Unit
) {
}

/**
 * Always false, matching the permission composable above that shows nothing.
 */
@Composable
fun isAndroidPermissionNeeded(): Boolean = false
