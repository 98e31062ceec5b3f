package com.evrinor.common.model.general

/**
 * Data that a server sends inside a Result; serialized polymorphically, each implementation
 * registered in a serializers module.
 */
interface Transmittable
