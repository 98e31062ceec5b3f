/*
 * Marks subscription data models; as a sealed interface, its implementers must sit in this module
 * and package.
 */
package com.evrinor.payments.model

import com.evrinor.utils.versioning.DataModelMarker

sealed interface EvriNorSubscriptionDataModelMarker : DataModelMarker
