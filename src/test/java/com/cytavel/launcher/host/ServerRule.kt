package com.cytavel.launcher.host

import org.junit.rules.ExternalResource
import stubserver.StubServer

/** Runs the stand-in server at server_base_url's port for the length of a test or run. */
class ServerRule : ExternalResource() {
    private var server: StubServer? = null

    override fun before() {
        // Another run on this machine may hold the port for a while: wait for it (up to 10 minutes).
        val end = System.currentTimeMillis() + 600_000
        while (server == null) {
            try {
                server = StubServer.start(SERVER_PORT)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(1000)
            }
        }
    }

    override fun after() {
        server?.close()
    }

    companion object {
        const val SERVER_PORT = 18090
    }
}
