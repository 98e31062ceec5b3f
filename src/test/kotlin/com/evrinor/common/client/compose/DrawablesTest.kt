/*
 * Checks that every drawable named in EvriNorDrawables and its Notification holder exists under
 * src/main/resources. Every file there must also load as a painter with a positive size.
 */
package com.evrinor.common.client.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.evrinor.common.client.ui.EvriNorDrawables
import com.evrinor.common.ui.EvriNorDrawable
import java.io.File
import kotlin.reflect.full.memberProperties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DrawablesTest {
    private val resources = File("src/main/resources")

    @Test
    fun everyDrawableLoadsAsAPainter() = runComposeUiTest {
        // Reflection reads each property of both holders and keeps only EvriNorDrawable values, so
        // newly added drawables are checked without changing the test.
        val named = (listOf(EvriNorDrawables, EvriNorDrawables.Notification)).flatMap { holder ->
            holder::class.memberProperties.map { it.getter.call(holder) }.filterIsInstance<EvriNorDrawable>().map { it.path }
        }
        // ic_logo.xml lies outside the drawable folder, so it is added by hand.
        val paths = resources.resolve("drawable").list()!!.map { "drawable/$it" } + "ic_logo.xml"
        assertTrue(paths.containsAll(named), "named but missing: ${named - paths.toSet()}")
        val sizes = mutableMapOf<String, Size>()
        setContent {
            paths.forEach { sizes[it] = EvriNorDrawable(it) { null }.asPainter().intrinsicSize }
        }
        waitForIdle()
        assertEquals(paths.toSet(), sizes.filterValues { it.width > 0f && it.height > 0f }.keys)
    }
}
