package com.evrinor.stubs

import com.evrinor.stubs.dropbox.DropboxStandIn
import com.evrinor.stubs.googledrive.GoogleDriveStandIn
import com.evrinor.stubs.oauth.OAuthProviderStandIn
import com.evrinor.utils.TestHome
import io.javalin.Javalin
import java.io.File
import kotlin.io.path.createTempDirectory

/**
 * A provider's sign-in stand-in and its API stand-in (which installApi adds, keeping its data in
 * folder) on a Javalin app of their own, on a free port, with the settings (user.home a temporary
 * folder) pointing the program at them: <provider>ClientId, <provider>AuthorizeAddress,
 * <provider>TokenAddress and each of apiSettings.
 */
open class ProviderStandInServer(
    provider: String,
    apiSettings: List<String>,
    installApi: (app: Javalin, folder: File, oauth: OAuthProviderStandIn) -> Unit,
) {
    val folder: File = createTempDirectory(provider).toFile()
    val oauth = OAuthProviderStandIn("memento-$provider-test")
    private val app = Javalin.create { it.showJavalinBanner = false }

    init {
        TestHome.folder
        oauth.install(app, "/oauth2/authorize", "/oauth2/token")
        installApi(app, folder, oauth)
        app.start("127.0.0.1", 0)
        val address = "http://127.0.0.1:${app.port()}"
        System.setProperty("evrinor.${provider}ClientId", "memento-$provider-test")
        System.setProperty("evrinor.${provider}AuthorizeAddress", "$address/oauth2/authorize")
        System.setProperty("evrinor.${provider}TokenAddress", "$address/oauth2/token")
        apiSettings.forEach { System.setProperty("evrinor.$it", address) }
    }
}

/**
 * Dropbox's sign-in and API stand-ins, with pageSize items a page of a listing.
 */
class DropboxStandInServer(pageSize: Int = 100) : ProviderStandInServer("dropbox", listOf("dropboxApiAddress", "dropboxContentAddress"), { app, folder, oauth ->
    DropboxStandIn(folder, oauth, pageSize = pageSize).install(app)
})

/**
 * Google's sign-in and Drive stand-ins, a Drive holding quotaBytes.
 */
class GoogleDriveStandInServer(quotaBytes: Long) : ProviderStandInServer("google", listOf("googleApiAddress"), { app, folder, oauth ->
    GoogleDriveStandIn(folder, oauth, quotaBytes).install(app)
})
