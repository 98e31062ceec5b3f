/*
 * Stateless serializable storage-management action; as an object, every dispatch shares one
 * instance.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.serialization.Serializable

@Serializable
object UserReviewedSync : ManageStorageAction()
