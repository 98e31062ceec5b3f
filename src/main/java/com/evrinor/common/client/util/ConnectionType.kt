/*
 * Names three network connection kinds: Wi-Fi, cellular and wired.
 */
package com.evrinor.common.client.util

enum class ConnectionType {
    WIFI,
    CELLULAR,
    WIRED;

}
