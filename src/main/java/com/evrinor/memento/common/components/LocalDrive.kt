package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

/**
 * A local drive, named by the path of its root.
 */
@Serializable
data class LocalDrive(val name: String)
