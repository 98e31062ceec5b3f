/*
 * Provides one shared logger, named CryptoLogger, internal to this module.
 */
package com.evrinor.crypto.ppe.utils

import com.evrinor.utils.logging.Logger
import com.evrinor.utils.logging.LoggerFactory

internal val logger: Logger = LoggerFactory.createLogger("CryptoLogger")
