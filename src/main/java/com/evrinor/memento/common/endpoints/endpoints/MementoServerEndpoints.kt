/*
 * Groups the HTTP method and path-template pairs for the server's user, remote-storage and admin
 * routes. Each group is a nested object built on RouteHolder from a base path and a segment. The
 * remote-storage group starts from MementoUserEndpoints.complete rather than baseV1.
 */
package com.evrinor.memento.common.endpoints.endpoints

import com.evrinor.common.routing.CommonApiEndpoints
import com.evrinor.common.routing.RouteHolder
import io.ktor.http.HttpMethod

object MementoServerEndpoints {
    object MementoUserEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "mementoUser") {
        /**
         * The empty subpath pairs POST with the holder's own segment.
         */
        val mementoUserCreation = route(HttpMethod.Post, "")
        val mementoUserRetrieval = route(HttpMethod.Get, "{userId}")
        /**
         * These two lines share one path template and differ only by HTTP method.
         */
        val getGeneralSync = route(HttpMethod.Get, "{userId}/generalSync")
        val updateGeneralSync = route(HttpMethod.Post, "{userId}/generalSync")

        /**
         * As a nested Kotlin object, this group is only initialized on first access.
         */
        object MementoRemoteStorageEndpoints : RouteHolder(MementoUserEndpoints.complete, "remoteStorage") {
            val addRemoteStorage = route(HttpMethod.Post, "")
            val getAllRemoteStorageCredentials = route(HttpMethod.Get, "{userId}")
            val getAllRecordsHash = route(HttpMethod.Get, "{userId}/recordsHash")
            val deleteRecords = route(HttpMethod.Delete, "{userId}/{storageId}")
            val updateStorage = route(HttpMethod.Patch, "{userId}/{storageId}/")
        }
    }

    object AdminEndpoints : RouteHolder(CommonApiEndpoints.baseV1, "admin") {
        val getMementoUser = route(HttpMethod.Get, "user/{userId}")
        val updateMementoUser = route(HttpMethod.Post, "user/")
    }


}
