package com.evrinor.memento.client.common.util

/**
 * Both calls do nothing, so they may be called any number of times in any order.
 */
object KeepaliveUtil {
    fun startKeepalive() {
        //Intentionally empty
    }
    fun stopKeepalive() {
        //Intentionally empty
    }
}
