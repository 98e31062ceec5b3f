package com.evrinor.stubs

import com.evrinor.stubs.server.StandInServer
import com.evrinor.utils.TestHome
import java.io.File
import java.net.ServerSocket

/**
 * The stand-in server on a free port, with the settings pointing the app at it (environment TEST,
 * identityAddress, mementoAddress, paymentsAddress; Google's client id, sign-in and API host), as a test JVM's first
 * use sets them.
 */
val standInServer: StandInServer by lazy {
    TestHome.folder
    val port = ServerSocket(0).use { it.localPort }
    val address = "http://127.0.0.1:$port"
    System.setProperty("evrinor.environment", "TEST")
    System.setProperty("evrinor.identityAddress", address)
    System.setProperty("evrinor.mementoAddress", address)
    System.setProperty("evrinor.paymentsAddress", address)
    System.setProperty("evrinor.googleClientId", "memento-google-test")
    System.setProperty("evrinor.googleAuthorizeAddress", "$address/google/oauth2/authorize")
    System.setProperty("evrinor.googleTokenAddress", "$address/google/oauth2/token")
    System.setProperty("evrinor.googleApiAddress", "$address/google")
    StandInServer.initializeProcess()
    StandInServer(port, File(TestHome.folder, "stand-in")).start()
}
