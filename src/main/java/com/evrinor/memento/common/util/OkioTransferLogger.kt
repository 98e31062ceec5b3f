/*
 * Holds one logger for the transfer classes here, named after the OkioTransferSource class.
 */
package com.evrinor.memento.common.util

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory
import com.evrinor.utils.logging.simpleClassNameOrDefault

object OkioTransferLogger  {
    val logger : Logger = LoggerFactory.createLogger(OkioTransferSource::class.simpleClassNameOrDefault("OkioBufferSource"))
}
