package localConfig

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.devCouchDbAddress
import com.evrinor.common.deployment.devIdentityAddress
import com.evrinor.common.deployment.devMementoAddress
import com.evrinor.common.deployment.devPaymentAddress
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.utils.ConfigUtil
import java.io.File
import java.util.Properties

/**
 * The local configuration: the settings in local.properties in the app's config folder
 * (~/.config/memento/local.properties), each of which a system property "evrinor.<name>" overrides.
 *
 * - environment: DEV, TEST, STAGING or PRODUCTION (STAGING when not set)
 * - identityAddress, mementoAddress, paymentsAddress, couchDbAddress: the server addresses of DEV
 *   and TEST, e.g. http://127.0.0.1:8000
 *
 * Other parts of the program read their own settings through setting(name).
 */
object LocalConfig {
    private val fileSettings = Properties().apply {
        val file = File(ConfigUtil.getConfigFolder("memento"), "local.properties")
        if (file.exists()) {
            file.reader().use { load(it) }
        }
    }

    fun setting(name: String): String? = System.getProperty("evrinor.$name") ?: fileSettings.getProperty(name)

    init {
        setting("environment")?.let { selectedEnvironment = DeploymentEnvironment.valueOf(it.trim().uppercase()) }
        setting("identityAddress")?.let { devIdentityAddress.value = it }
        setting("mementoAddress")?.let { devMementoAddress.value = it }
        setting("paymentsAddress")?.let { devPaymentAddress.value = it }
        setting("couchDbAddress")?.let { devCouchDbAddress.value = it }
    }
}
