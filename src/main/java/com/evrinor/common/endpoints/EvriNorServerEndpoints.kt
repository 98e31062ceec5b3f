/*
 * Groups the server's HTTP routes into nested RouteHolder objects. Each object is rooted at
 * CommonApiEndpoints.baseV1 plus its own path segment, and each val comes from route with an HTTP
 * method and a path relative to that holder.
 */
package com.evrinor.common.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteEntry
import com.evrinor.common.routing.RouteHolder
import io.ktor.http.HttpMethod

object EvriNorServerEndpoints {

    object EvriNorRaftTransportEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "raft") {
        val postRaftMessage = route(HttpMethod.Post, "")
        val postRaftOperation = route(HttpMethod.Post, "operation")

        /**
         * This holder is rooted at the raft holder's complete value rather than baseV1, so its
         * routes sit under the raft segment.
         */
        object EvriNorRaftGroupOperationEndpoints: RouteHolder(EvriNorRaftTransportEndpoints.complete, "group") {
            val joinRequest = route(HttpMethod.Post, "")
            val leaveRequest = route(HttpMethod.Delete, "{raftEndpointId}")

        }
    }

    object SharedServerStateEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "state") {
        /**
         * This shares the empty path with updateSharedServerState, so only Get versus Post tells
         * the two routes apart.
         */
        val getSharedServerState = route(HttpMethod.Get, "")
        val updateSharedServerState = route(HttpMethod.Post, "")
        val reportElectionVictory = route(HttpMethod.Post, "victory")
    }

    object CommonMonitoringEndpoints: RouteHolder(CommonApiEndpoints.baseV1, "monitoring") {
        val basicUsageInfo = route(HttpMethod.Get, "basicUsageInfo")
    }



    object CentralizedServerSharedServerStateEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "centralState") {
        /**
         * This name is interpolated below as the path parameter, which gives
         * bans/{devicePublicKey}. Code that reads the parameter through this constant stays in
         * step with the route.
         */
        val DEVICE_PUBLIC_KEY = "devicePublicKey"

        val checkIfDeviceIsBanned = route(HttpMethod.Get, "bans/{$DEVICE_PUBLIC_KEY}")
    }
}
