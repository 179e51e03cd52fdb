package com.cytavel.launcher.host

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import stubserver.StubServer

/**
 * Starts the stand-in server at server_base_url's port once, before any test or run creates App
 * (which calls the server from its first moment), and stops it at the end. Tests read what it
 * received over HTTP (GET /hub), as the server runs outside Robolectric's class loader.
 */
class ServerListener : RunListener() {
    private var server: StubServer? = null

    override fun testRunStarted(description: Description?) {
        server = StubServer.start(SERVER_PORT)
    }

    override fun testRunFinished(result: org.junit.runner.Result?) {
        server?.close()
    }

    companion object {
        /** The port of server_base_url. */
        const val SERVER_PORT = 18090
    }
}
