package com.evrinor.common.client.compose.shared

/**
 * An alert dialog's texts, kind and actions; a dialog without [refuseAction] has one button.
 */
interface EvriNorAlertDialog {
    val dialogText: EvriNorAlertDialogText
    val dialogType: EvriNorAlertDialogType
    val acceptAction: () -> Unit
    val refuseAction: (() -> Unit)?
}
