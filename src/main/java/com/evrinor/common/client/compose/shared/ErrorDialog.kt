/*
 * Carries the same fields as ConfirmationDialog but defaults the type to ERROR; acceptAction is
 * required and refuseAction is optional.
 */
package com.evrinor.common.client.compose.shared

class ErrorDialog(
    override val dialogText: EvriNorAlertDialogText,
    override val dialogType: EvriNorAlertDialogType = EvriNorAlertDialogType.ERROR,
    override val acceptAction: () -> Unit,
    override val refuseAction: (() -> Unit)? = null
): EvriNorAlertDialog
