/*
 * A serializable ManageStorageAction that carries the authorization-and-refresh token pair
 * reported in the failed refresh.
 */
package com.evrinor.memento.client.common.statemachine.storage

import com.evrinor.common.model.AuthorizationAndRefreshToken
import kotlinx.serialization.Serializable

@Serializable
data class OAuthTokenRefreshFailed(val failedToken: AuthorizationAndRefreshToken) : ManageStorageAction()
