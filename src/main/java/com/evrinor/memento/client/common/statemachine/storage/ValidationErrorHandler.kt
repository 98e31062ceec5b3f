package com.evrinor.memento.client.common.statemachine.storage

// Exceptions raised during transfer validation are ignored.
internal suspend fun handleValidationException(exception: Exception) {
}
