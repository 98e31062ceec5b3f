/*
 * Produces human-readable text diffs of two values for logging, either through their own Diffable
 * implementation or by encoding both to JSON with diffJson and walking the two object trees side
 * by side. diffSerializable wraps the output of compareJsonObjects between start and end markers.
 * compareJsonObjects recurses into nested objects and widens the indent by three spaces per level.
 * Keys listed in skipFields are dropped from both sides before comparing.
 */
package com.evrinor.utils.logging

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

/**
 * A count of zero or less yields an empty string, so top-level diff lines get no padding.
 */
fun Char.times(count: Int): String {
    val sb = StringBuilder()
    repeat(count) {
        sb.append(this)
    }
    return sb.toString()
}

/**
 * Repeats a whole string, so "ab".times(3) gives "ababab".
 */
fun String.times(count: Int): String {
    val sb = StringBuilder()
    repeat(count) {
        sb.append(this)
    }
    return sb.toString()
}

/**
 * Delegates to the first value's diff only when both values are Diffable, and throws
 * RuntimeException otherwise, including when just one side is Diffable.
 */
public fun <DIFF : Any> diffIfPossible(first: Any, second: Any, kclass: KClass<DIFF>): String {
    return when {
        first is Diffable<*> && second is Diffable<*> -> (first as Diffable<Any>).diff(second)
        else -> throw RuntimeException("Diff error")
    }
}

/**
 * encodeDefaults keeps properties that hold their default values in the JSON, so they are compared
 * too; allowStructuredMapKeys lets maps with non-primitive keys be encoded rather than fail.
 */
public var diffJson = Json {
    allowStructuredMapKeys = true
    encodeDefaults = true
}

/**
 * Field names that are skipped when diffing JSON objects
 */
public val skipFields = listOf(
            "loadedFoldersMap",
            "loadedFoldersActionMap",
            "searchResults"
        )

public fun <TYPE : Any> diffSerializable(left: TYPE, right: TYPE,  serializer: KSerializer<TYPE>):String {
    val leftJson = diffJson.encodeToJsonElement(serializer, left)
    val rightJson =diffJson.encodeToJsonElement(serializer, right)
    when {
        // Only object roots can be compared key by key, so a primitive or array root throws.
        leftJson is JsonObject && rightJson is JsonObject -> {
            val stringBuilder = StringBuilder("${left::class.simpleName!!}" ).append("\n")
            stringBuilder.append("======= DIFF START =======").append("\n")
            val diff = compareJsonObjects(leftJson, rightJson, 0)
            stringBuilder.append("Diff: $diff").append("\n")
            stringBuilder.append("======= DIFF END   =======").append("\n")
            return stringBuilder.toString()
        }
        else -> throw RuntimeException("Cant diff")
    }
}

public fun compareJsonObjects(leftJsonObject: JsonObject, rightJsonObject: JsonObject, indent: Int): String {
    val stringIndent = ' '.times(indent)
    val diffStringBuilder = StringBuilder()
    val leftEntries = leftJsonObject.entries
        .filter {
            val allow = !skipFields.contains(it.key)
            if (!allow) {
                diffStringBuilder.append("Skipping ${it.key}").append("\n")
            }
            allow
        }
        .map { Pair(it.key, it.value) }.toMap()
    val rightEntries = rightJsonObject.entries.filter {
        !skipFields.contains(it.key)
    }.map { Pair(it.key, it.value) }.toMap()
    val leftKeys = leftEntries.keys.toSet()
    val rightKeys = rightEntries.keys.toSet()

    val onlyLeft = leftKeys.subtract(rightKeys)
    val onlyRight = rightKeys.subtract(leftKeys)
    val both = leftKeys.intersect(rightKeys)

    // The absent side looks up null, so a key present only on the left prints like "name = "a" <==
    // null".
    onlyLeft.forEach {
        diffStringBuilder.append("$it = ${leftEntries[it]} <== ${rightEntries[it]}").append("\n")
    }
    onlyRight.forEach {
        diffStringBuilder.append("$it = ${leftEntries[it]} ==> ${rightEntries[it]}").append("\n")
    }
    both.forEach {
        val leftValue = leftEntries[it]
        val rightValue = rightEntries[it]

        // Nested objects are diffed recursively and added only when they differ; arrays and
        // primitives fall to the value check below, so any change inside an array prints the whole
        // array on both sides.
        if (leftValue is JsonObject && rightValue is JsonObject) {
            val innerDifference = compareJsonObjects(leftValue, rightValue, indent + 3)
            if (innerDifference.isNotEmpty()) {
                diffStringBuilder.append("$stringIndent $it -> \n${innerDifference}").append("\n")
            }


        } else {
            if (leftEntries[it] != rightEntries[it]) {
                diffStringBuilder.append("$stringIndent $it = ${leftEntries[it]} ==> ${rightEntries[it]} ").append("\n")
            }
        }
    }

    return diffStringBuilder.toString()
}
