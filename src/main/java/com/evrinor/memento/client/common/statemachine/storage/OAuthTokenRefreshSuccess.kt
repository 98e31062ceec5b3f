/*
 * A serializable ManageStorageAction that carries the authorization-and-refresh token pair
 * reported as refreshed after success.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.AuthorizationAndRefreshToken
import kotlinx.serialization.Serializable

@Serializable
data class OAuthTokenRefreshSuccess(val refreshedToken: AuthorizationAndRefreshToken) : ManageStorageAction()
