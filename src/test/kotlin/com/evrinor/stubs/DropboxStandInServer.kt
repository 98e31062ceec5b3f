package com.evrinor.stubs

import com.evrinor.stubs.dropbox.DropboxStandIn
import com.evrinor.stubs.oauth.OAuthProviderStandIn
import com.evrinor.utils.TestHome
import io.javalin.Javalin
import java.io.File
import kotlin.io.path.createTempDirectory

/**
 * Dropbox's sign-in and API stand-ins on a Javalin app of their own, on a free port, with the
 * settings (user.home a temporary folder) pointing the program at them.
 */
class DropboxStandInServer(pageSize: Int = 100) {
    val folder: File = createTempDirectory("dropbox").toFile()
    val oauth = OAuthProviderStandIn(CLIENT_ID)
    val dropbox = DropboxStandIn(folder, oauth, pageSize = pageSize)
    private val app = Javalin.create { it.showJavalinBanner = false }

    init {
        TestHome.folder
        oauth.install(app, "/oauth2/authorize", "/oauth2/token")
        dropbox.install(app)
        app.start("127.0.0.1", 0)
        val address = "http://127.0.0.1:${app.port()}"
        System.setProperty("evrinor.dropboxClientId", CLIENT_ID)
        System.setProperty("evrinor.dropboxAuthorizeAddress", "$address/oauth2/authorize")
        System.setProperty("evrinor.dropboxTokenAddress", "$address/oauth2/token")
        System.setProperty("evrinor.dropboxApiAddress", address)
        System.setProperty("evrinor.dropboxContentAddress", address)
    }

    companion object {
        const val CLIENT_ID = "memento-dropbox-test"
    }
}
