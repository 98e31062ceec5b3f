/*
 * Single top-level logger created under the name "Compose" for shared use.
 */
package com.evrinor.common.client.compose.util

import com.evrinor.utils.logging.LoggerFactory

val composeLogger = LoggerFactory.createLogger("Compose")
