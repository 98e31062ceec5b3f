import com.evrinor.utils.locale.Locale

/**
 * What the platform hands the shared code: the user's locale as it is now, and where to report
 * that the servers no longer support this version of the program.
 */
abstract class SystemApiProviderBase {
    abstract fun localeRuntimeProvider(): () -> Locale

    abstract fun unsupportedVersionReporter(): (String) -> Unit
}

/**
 * Set by main() before the windows open.
 */
lateinit var systemApiProvider: SystemApiProviderBase
