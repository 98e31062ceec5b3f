/*
 * Holds a state machine's name, its status and a map of submachine states as an immutable
 * serializable value. Transport hands out a data-class copy, and diff encodes both values to JSON
 * objects and wraps their comparison in banner lines.
 */
package com.evrinor.common.statemachine

import com.evrinor.utils.logging.Diffable
import com.evrinor.utils.logging.compareJsonObjects
import com.evrinor.utils.logging.diffJson
import com.evrinor.utils.threads.PortalTransportable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * SuperState is a holder for the superstate information of the state machine.
 */
@Serializable
data class SuperState(val stateMachineName: String,
                      val status: StateMachineStatus = StateMachineStatus.INITIALIZED,
                      val submachineStates: Map<String, State> = mapOf()): PortalTransportable<SuperState>, Diffable<SuperState>  {

    override fun prepareForTransport(): SuperState {
        // The argument-free copy is shallow, so the map and its State values are the same
        // references as in this instance.
        return copy()
    }


    override fun diff(other: SuperState, indent: Int): String {
        val serializer = serializer()
        // The other value goes on the left and this one on the right, so the comparison reads from
        // other to this.
        val left = diffJson.encodeToJsonElement(serializer, other)
        val right = diffJson.encodeToJsonElement(serializer, this)
        if(left is JsonObject && right is JsonObject) {
            val sb = StringBuilder("${other::class.simpleName!!}\n")
            sb.appendLine("======= DIFF START =======")
            val diffElement = compareJsonObjects(left, right, 0)
            sb.appendLine("Diff: $diffElement")
            sb.appendLine("======= DIFF END   =======")
            return sb.toString()

        }
        else {
            // Reached only if either value does not encode to a JSON object.
            throw RuntimeException("Cant diff")
        }
    }




}
