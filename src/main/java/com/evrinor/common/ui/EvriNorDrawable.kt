package com.evrinor.common.ui

/**
 * A drawable of the program's resources: its path on the class path (for example
 * "drawable/ic_running.xml") and the text that describes it to screen readers. The description is
 * a lambda, so it is read in the current language each time it is asked for.
 */
class EvriNorDrawable(
    val path: String,
    private val descriptionProvider: () -> String?,
) {
    /**
     * The path under which Compose resources load it.
     */
    val composeResourcePath: String get() = path

    fun description(): String? = descriptionProvider()
}
