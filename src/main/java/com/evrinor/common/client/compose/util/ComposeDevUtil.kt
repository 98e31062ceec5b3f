package com.evrinor.common.client.compose.util

/**
 * Compose util that purpose is to simplify development
 *
 */
object ComposeDevUtil {

}
