// Stand-in for the maker's servers, which no one outside the maker can run: one program that
// answers, on 127.0.0.1, the routes the app calls. Each service (the identity server, the memento
// server, billing, each storage provider) is one StandInService that installs its routes. It keeps
// the maker's data in memory; its data folder holds what a run may read back (the mailbox) and the
// files of the Dropbox, OneDrive and Google Drive stand-ins, which answer, with their providers'
// sign-in, under /dropbox, /microsoft and /google.
package com.evrinor.stubs.server

import com.evrinor.common.deployment.DeploymentEnvironment
import com.evrinor.common.deployment.selectedEnvironment
import com.evrinor.common.localization.LocalizedStringProvider
import com.evrinor.common.localization.initializeLocalization
import com.evrinor.common.model.crypto.ServerPermissions
import com.evrinor.common.serialization.evrinorCommonSerializersModule
import com.evrinor.common.serialization.identitySerializationModuleCollection
import com.evrinor.common.test.testServerKeySet
import com.evrinor.crypto.ppe.CryptoInitializer
import com.evrinor.generated.localization.evrinor_common.EvrinorCommonLocalizationRegistry
import com.evrinor.generated.localization.identity_common.IdentityCommonLocalizationRegistry
import com.evrinor.generated.localization.memento_common.MementoCommonLocalizationRegistry
import com.evrinor.identity.common.serialization.IdentitySerializersModule
import com.evrinor.memento.common.serialization.mementoSerializersModule
import com.evrinor.payments.common.serialization.paymentsSerializersModule
import com.evrinor.stubs.dropbox.DropboxStandIn
import com.evrinor.stubs.googledrive.GoogleDriveStandIn
import com.evrinor.stubs.oauth.OAuthProviderStandIn
import com.evrinor.stubs.onedrive.GraphStandIn
import com.evrinor.stubs.server.billing.BillingStandIn
import com.evrinor.stubs.server.identity.IdentityStandIn
import com.evrinor.stubs.server.memento.MementoStandIn
import com.evrinor.utils.locale.Locale
import io.javalin.Javalin
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus
import localConfig.LocalConfig
import java.io.File

/**
 * A part of the stand-in server: it adds its routes to the server's Javalin app.
 */
fun interface StandInService {
    fun install(app: Javalin)
}

/**
 * The stand-in server on port (0 for any free one). Its replies and the bodies it reads use the
 * serializers of the areas it serves.
 */
class StandInServer(private val port: Int, val dataFolder: File) {
    val json = Json {
        ignoreUnknownKeys = true
        allowStructuredMapKeys = true
        serializersModule = standInSerializersModule
    }
    val mailbox = Mailbox(File(dataFolder, "mailbox.txt"))

    /**
     * One key set, made under the TEST root, answers the identity challenge and signs every reply;
     * it holds the permissions of each server it stands in for (identity, memento, payments).
     */
    val replies = SignedReplies(json, testServerKeySet("StandInServer", ServerPermissions.entries.toSet()))
    private val memento = MementoStandIn(replies, json)
    val billing = BillingStandIn(replies, memento) { address }

    /**
     * Google's sign-in, for the client id of the setting googleClientId; it issues the tokens of the
     * Drive stand-in.
     */
    val googleSignIn = OAuthProviderStandIn(LocalConfig.setting("googleClientId") ?: "memento-google")
    private val dropboxSignIn = OAuthProviderStandIn(LocalConfig.setting("dropboxClientId") ?: "memento-dropbox")

    /** Dropbox's API over the files of <data folder>/dropbox. */
    val dropbox = DropboxStandIn(File(dataFolder, "dropbox").apply { mkdirs() }, dropboxSignIn)
    private val services: List<StandInService> = listOf(
        IdentityStandIn(replies, json, mailbox, memento::deviceLimit),
        memento,
        billing,
        // Dropbox under /dropbox: its sign-in, and its API over the files of <data folder>/dropbox.
        StandInService { app ->
            dropboxSignIn.install(app, "/dropbox/oauth2/authorize", "/dropbox/oauth2/token")
            dropbox.install(app, "/dropbox")
        },
        // OneDrive under /microsoft: Microsoft's sign-in, and Graph (below /microsoft/v1.0) over the
        // files of <data folder>/onedrive.
        StandInService { app ->
            val oauth = OAuthProviderStandIn(LocalConfig.setting("microsoftClientId") ?: "memento-onedrive")
            oauth.install(app, "/microsoft/oauth2/authorize", "/microsoft/oauth2/token")
            GraphStandIn(File(dataFolder, "onedrive"), oauth).install(app, "/microsoft")
        },
        // Google under /google: its sign-in, and Drive over the files of <data folder>/google-drive.
        StandInService { app ->
            googleSignIn.install(app, "/google/oauth2/authorize", "/google/oauth2/token")
            GoogleDriveStandIn(File(dataFolder, "google-drive"), googleSignIn).install(app, "/google")
        },
    )
    private val app: Javalin = Javalin.create { it.showJavalinBanner = false }

    /**
     * The address the settings give the app, e.g. http://127.0.0.1:8000.
     */
    val address: String
        get() = "http://127.0.0.1:${app.port()}"

    fun start(): StandInServer {
        dataFolder.mkdirs()
        replies.installChallenge(app)
        services.forEach { it.install(app) }
        app.start("127.0.0.1", port)
        return this
    }

    fun stop() {
        app.stop()
    }

    companion object {
        val standInSerializersModule = evrinorCommonSerializersModule + IdentitySerializersModule.identitySerializersModule + mementoSerializersModule +
            paymentsSerializersModule

        /**
         * What the program sets up at its start and the server needs too: libsodium with the JSON of
         * signed data, the TEST environment and the English strings of the exception messages.
         */
        fun initializeProcess() {
            identitySerializationModuleCollection = standInSerializersModule
            CryptoInitializer.initialize(Json { ignoreUnknownKeys = true; allowStructuredMapKeys = true; serializersModule = standInSerializersModule })
            selectedEnvironment = DeploymentEnvironment.TEST
            initializeLocalization(object : LocalizedStringProvider() {
                init {
                    addRegistry(EvrinorCommonLocalizationRegistry)
                    addRegistry(IdentityCommonLocalizationRegistry)
                    addRegistry(MementoCommonLocalizationRegistry)
                }
            }, Locale("en_US"))
        }
    }
}

/**
 * Arguments: the port (8000 when not given) and the data folder (./stand-in-data when not given).
 */
fun main(args: Array<String>) {
    StandInServer.initializeProcess()
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 8000, File(args.getOrNull(1) ?: "stand-in-data")).start()
    println("Stand-in server at ${server.address}, mailbox ${server.mailbox.file.absolutePath}")
}
