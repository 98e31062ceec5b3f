/*
 * Reports metered state as null and keeps no listeners: adding ignores the callback and returns id
 * 0, and removal does nothing.
 */
package com.evrinor.common.client.util

object NetworkConnectivityUtil {
    fun isMetered(): Int? {
        return null
    }

    fun addNetworkMeteredStateChangedListener(callback: (Boolean) -> Unit) : Int {
        return 0
    }
    fun removeNetworkMeteredStateChangedListener(listenerId : Int) {}
}
