package com.evrinor.utils.logging

/**
 * Ordered from the most to the least verbose: a logger passes messages at or above its level.
 */
enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN
}
