/*
 * Maps each supported storage provider type to its icon, and to a description that holds its
 * add-storage label and icon. Both mappings are exhaustive when expressions without an else
 * branch, so a new enum value needs a branch in each function.
 */
package com.evrinor.memento.client.compose.screens

import com.evrinor.common.ui.EvriNorDrawable
import com.evrinor.memento.client.common.ui.drawables.MementoDrawables
import com.evrinor.memento.common.localization.MementoStrings
import com.evrinor.memento.common.usecase.remote_storage.SupportedStorageProviderType

fun getIconForController(storageController: SupportedStorageProviderType): EvriNorDrawable {
    return when (storageController) {
        SupportedStorageProviderType.GOOGLE_GDRIVE -> MementoDrawables.googleDriveLogoSvg
        SupportedStorageProviderType.MICROSOFT_ONEDRIVE -> MementoDrawables.onedriveLogo
        SupportedStorageProviderType.DROPBOX -> MementoDrawables.dropboxLogo
        SupportedStorageProviderType.LOCAL -> MementoDrawables.hardDiskIcon
        // Callers must filter out TEST before asking for an icon, because this branch throws
        // instead of returning.
        SupportedStorageProviderType.TEST -> throw RuntimeException("Test storage provider type has no icon")
    }
}

/**
 * For the four non-test types, the icons match those returned by getIconForController.
 */
fun SupportedStorageProviderType.composeDescription(): RemoteProviderComposeDescription {
    return when (this) {
        SupportedStorageProviderType.GOOGLE_GDRIVE -> {
            // The label lambda reads the localized string when it is invoked, not when this
            // description is built.
            RemoteProviderComposeDescription(
                addStorageString = {
                    MementoStrings.mementoAddRemoteStorageStrings.addGdrive
                },
                icon = MementoDrawables.googleDriveLogoSvg
            )
        }
        SupportedStorageProviderType.MICROSOFT_ONEDRIVE -> {
            RemoteProviderComposeDescription(
                addStorageString = { MementoStrings.mementoAddRemoteStorageStrings.addOneDrive },
                icon = MementoDrawables.onedriveLogo
            )
        }

        SupportedStorageProviderType.DROPBOX -> {
            RemoteProviderComposeDescription(
                addStorageString = { MementoStrings.mementoAddRemoteStorageStrings.addDropbox},
                icon = MementoDrawables.dropboxLogo
            )
        }
        SupportedStorageProviderType.LOCAL -> {
            RemoteProviderComposeDescription(
                addStorageString = { MementoStrings.mementoAddRemoteStorageStrings.addLocalDrive },
                icon = MementoDrawables.hardDiskIcon
            )
        }
        // Unlike getIconForController, TEST does not throw here; it gets a literal label and the
        // app logo.
        SupportedStorageProviderType.TEST -> {
            RemoteProviderComposeDescription(
                addStorageString = { "TEST" },
                icon = MementoDrawables.mementoLogo
            )
        }
    }
}
