package com.evrinor.common.client.ui

/**
 * A screen on the navigation stack. Serialized polymorphically: each module that adds tokens
 * registers their serializers for this interface.
 */
interface NavigationToken
