/*
 * Pairs a storage provider's lazily evaluated add-storage label with its icon.
 */
package com.evrinor.memento.client.compose.screens

import com.evrinor.common.ui.EvriNorDrawable

data class RemoteProviderComposeDescription(
    val addStorageString: () -> String = { "Placeholder" },
    val icon: EvriNorDrawable
)
