import com.evrinor.common.localization.globalLocale

object LocalizedString {
    /**
     * The language the strings are looked up in (e.g. "en_US").
     */
    val currentLanguage: String
        get() = globalLocale.value.locale
}
