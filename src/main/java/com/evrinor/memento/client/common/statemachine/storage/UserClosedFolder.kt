/*
 * Serializable FileStorageAction with the same single field as UserClosedActionFolder; only its
 * class distinguishes them.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserClosedFolder(
    val folder: PresentableFileItemNode,
) : FileStorageAction()
