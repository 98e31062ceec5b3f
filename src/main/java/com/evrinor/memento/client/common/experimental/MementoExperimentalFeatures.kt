/*
 * Keeps one app-wide, reassignable experimental-feature state, starting with every flag off.
 */
package com.evrinor.memento.client.common.experimental

object MementoExperimentalFeatures {
    var state: MementoExperimentalFeaturesState = MementoExperimentalFeaturesState()
}
