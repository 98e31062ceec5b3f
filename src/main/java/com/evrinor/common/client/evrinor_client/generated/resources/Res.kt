@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.evrinor.common.client.evrinor_client.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Resource access helper.
 */
public object Res {
    /**
     * These objects hold no state. They only provide names, so members can be declared on
     * Res.drawable, Res.string, Res.array, Res.plurals or Res.font.
     */
    public object drawable

    public object string

    public object array

    public object plurals

    public object font

    /**
     * Reads the contents of a resource file.
     *
     * @param path is a relative path from the resources' root.
     *
     * @return a [ByteArray] with the file contents.
     */
    @ExperimentalResourceApi
    public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.evrinor.common.client.evrinor_client.generated.resources/$path")

    /**
     * Obtains the URI for a resource file.
     *
     * @param path is a relative path from the resources' root.
     *
     * @return a string representing the URI for the file.
     */
    @ExperimentalResourceApi
    public fun getUri(path: String): String = getResourceUri("composeResources/com.evrinor.common.client.evrinor_client.generated.resources/$path")
}
