/*
 * Pairs a coroutine Job with a flag recording whether that job is local.
 */
package com.evrinor.memento.client.common.statemachine.storage

import kotlinx.coroutines.Job

data class JobAndInformation(
    val job: Job,
    val local: Boolean,
)
