package com.evrinor.common.client.compose.util

/**
 * Keeps track of the intervals between events of one kind (DrawableUtils keeps one for painters).
 */
class IntervalTracker
