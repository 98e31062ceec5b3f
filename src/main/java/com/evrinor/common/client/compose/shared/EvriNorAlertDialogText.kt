/*
 * Groups an alert dialog's title, body and button labels; only refuseText is optional.
 */
package com.evrinor.common.client.compose.shared

class EvriNorAlertDialogText(
    val title: String,
    val text: String,
    val acceptText: String,
    val refuseText: String = ""
)
