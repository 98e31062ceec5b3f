/*
 * Wraps an optional ExternalFileHandler, null by default, in a data class.
 */
package com.evrinor.common.client.compose

import com.evrinor.common.client.compose.util.ExternalFileHandler

data class ExternalFileHandlerComposition(
    val externalFileHandler: ExternalFileHandler? = null

)
