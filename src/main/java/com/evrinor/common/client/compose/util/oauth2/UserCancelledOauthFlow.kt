/*
 * Declares another concrete, message-less case of the sealed OAuth2 helper exception.
 */
package com.evrinor.common.client.compose.util.oauth2

class UserCancelledOauthFlow: OAuth2HelperException()
