/*
 * A serializable singleton UploadSession with no data, so every upload shares one instance.
 */
package com.evrinor.memento.common.components

import kotlinx.serialization.Serializable

@Serializable
object FakeUploadSession : UploadSession
