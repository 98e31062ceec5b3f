/*
 * Holds one shared logger, created under the tag "Exception".
 */
package com.evrinor.common.model

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

val exceptionLogger: Logger = LoggerFactory.createLogger("Exception")
