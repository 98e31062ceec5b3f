package com.evrinor.common.localization

import com.evrinor.utils.locale.Locale
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * The provider every lookup reads. It is empty until initializeLocalization sets it.
 */
val strings: AtomicRef<LocalizedStringProvider> = atomic(LocalizedStringProvider())

/**
 * The locale every lookup resolves for. A LocaleLazy looks up its strings again when it changes.
 */
val globalLocale: AtomicRef<Locale> = atomic(Locale(Locale.en_US))

fun initializeLocalization(provider: LocalizedStringProvider, locale: Locale) {
    strings.value = provider
    globalLocale.value = locale
}
