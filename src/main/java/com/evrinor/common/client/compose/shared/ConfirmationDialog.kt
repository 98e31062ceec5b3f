/*
 * Implements EvriNorAlertDialog as plain data with INFO as the default type; refuseAction stays
 * null unless the caller supplies one.
 */
package com.evrinor.common.client.compose.shared

class ConfirmationDialog(
    override val dialogText: EvriNorAlertDialogText,
    override val dialogType: EvriNorAlertDialogType = EvriNorAlertDialogType.INFO,
    override val acceptAction: () -> Unit,
    override val refuseAction: (() -> Unit)? = null
): EvriNorAlertDialog
