/*
 * Suspends while sending a message from one node to another; the reply may be null.
 */
package com.evrinor.common.consensus.kotlinraft

@Deprecated("Replaced by kraft2")
interface KRaftCommunicator {
    suspend fun send(from: KRaftNodeId, to: KRaftNodeId, message: KRaftMessage): KRaftMessageResponse?
}
