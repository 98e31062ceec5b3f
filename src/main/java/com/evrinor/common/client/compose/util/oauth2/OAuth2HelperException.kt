/*
 * Sealed base exception, so its subclasses must share this module and package.
 */
package com.evrinor.common.client.compose.util.oauth2

sealed class OAuth2HelperException: Exception()
