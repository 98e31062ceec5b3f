/*
 * Serializable FileStorageAction singleton with no fields, so one shared instance serves every
 * use.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
data object RemoveThumbnails: FileStorageAction()
