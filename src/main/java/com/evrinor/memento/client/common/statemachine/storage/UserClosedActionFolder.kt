/*
 * Serializable FileStorageAction subtype that carries one PresentableFileItemNode as its folder.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data class UserClosedActionFolder(
    val folder: PresentableFileItemNode,
) : FileStorageAction()
