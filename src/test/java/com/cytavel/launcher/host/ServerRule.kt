package com.cytavel.launcher.host

import org.junit.rules.ExternalResource
import stubserver.StubServer

/** Runs the stand-in server at server_base_url's port for the length of a test or run. */
class ServerRule : ExternalResource() {
    private var server: StubServer? = null

    override fun before() {
        server = StubServer.start(SERVER_PORT)
    }

    override fun after() {
        server?.close()
    }

    companion object {
        const val SERVER_PORT = 18090
    }
}
