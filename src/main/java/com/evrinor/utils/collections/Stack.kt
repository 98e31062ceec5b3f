/*
 * Immutable last-in-first-out stack whose top is the last list element; every change returns a new
 * Stack and leaves the receiver unchanged.
 */
package com.evrinor.utils.collections

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Stack<TYPE>(private val list : List<TYPE>) {

    fun push(element : TYPE) : Stack<TYPE> {
        return Stack(list + element)
    }

    fun peek() : TYPE? {
        return list.lastOrNull()
    }

    /**
     * Returns the shrunken stack with the removed top. On an empty stack list.last() throws
     * NoSuchElementException, so check isNotEmpty first.
     */
    fun pop() : Pair<Stack<TYPE>, TYPE> {
        if (list.size > 1) {
            return Pair(Stack(list.dropLast(1)), list.last())
        }
        return Pair(Stack(emptyList()), list.last())
    }

    fun isNotEmpty() : Boolean {
        return !list.isEmpty()
    }

    fun isEmpty() : Boolean {
        return list.isEmpty()
    }

    fun size() : Int {
        return list.size
    }

    /**
     * List minus removes only the first equal element, which is the one nearest the bottom, so [a,
     * b, a] becomes [b, a].
     */
    fun remove(element : TYPE) : Stack<TYPE> {
        return Stack(list - element)
    }
    fun removeLast() : Stack<TYPE> {
        if (!list.isEmpty()) {
            return Stack(list.dropLast(1))
        }
        return Stack(emptyList())
    }

    /**
     * Uses element equality, not identity.
     */
    fun contains(element : TYPE) : Boolean {
        return list.contains(element)
    }
    fun debugContentString() : String {
        val bob = StringBuilder().apply {
            list.forEachIndexed { index, type ->
                this.append("$index, ${type}")
                this.appendLine()
            }
        }
        return list.toString()
    }
}
