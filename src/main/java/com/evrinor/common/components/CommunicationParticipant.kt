/*
 * Carries a single flag that tells whether a participant leads.
 */
package com.evrinor.common.components

data class CommunicationParticipant(
    val isLeader: Boolean
)
