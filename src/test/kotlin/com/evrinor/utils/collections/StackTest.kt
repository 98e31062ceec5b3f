/*
 * Checks that pop and removeLast remove the top element by position, not by value: only the upper
 * "home" goes.
 */
package com.evrinor.utils.collections

import kotlin.test.Test
import kotlin.test.assertEquals

class StackTest {
    @Test
    fun popAndRemoveLastTakeTheTopEvenWhenItRepeatsALowerElement() {
        val stack = Stack(listOf("home", "settings", "home"))
        val (rest, top) = stack.pop()
        assertEquals("home", top)
        assertEquals("settings", rest.peek())
        assertEquals("settings", stack.removeLast().peek())
    }
}
