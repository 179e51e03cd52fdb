/*
 * Starts a local HTTP server on the port of the configured base URL and checks which hosts
 * AppNetwork asks. The appConfig handler records the bare host of each request's Host header. It
 * answers 503 to the base host and 200 to any other, so a parsed response must have come through a
 * backup domain. A new server is created before each test and stopped after it, and the second
 * test adds its own context to the running server.
 */
package com.cytavel.launcher.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DomainUrlConfigTest {

    /**
     * Lazy, so the base URL is read only when the server or a test first needs it, inside the
     * Robolectric environment.
     */
    private val base by lazy { URI(DomainUrlConfig.getBaseUrl()) }
    private val hostsAsked = mutableListOf<String>()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Listens only on the loopback address, on the base URL's port; a backlog of 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", base.port), 0)
        // The base host is down (503); a backup host reaches the same server and is answered.
        server.createContext("/api/appConfig") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host")
            // Synchronized because the server's handler thread appends while the test thread reads
            // the list later. The port is cut off so entries compare with bare domain names.
            synchronized(hostsAsked) { hostsAsked += host.substringBefore(':') }
            val body = """{"apis":{"time":"${base}time"}}""".toByteArray()
            // A Host header starting with the base host gets 503; any other host gets 200 with the
            // same body.
            exchange.sendResponseHeaders(if (host.startsWith(base.host)) 503 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun appConfigFallsBackToTheBackupDomain() {
        val response = runBlocking { AppNetwork.getAppConfig() }

        assertEquals("${base}time", response?.apis?.time)
        // The list must equal the base host followed by every backup domain, in the order
        // DomainUrlConfig returns them.
        assertEquals(listOf(base.host) + DomainUrlConfig.getBackupDomains(), hostsAsked)
    }

    @Test
    fun theFunctionListWithoutAnAppConfigIsAskedOfTheServerSetting() {
        server.createContext("/function/list") { exchange ->
            val body = """{"code":0,"msg":"ok","data":[{"key":"search","status":1}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val response = runBlocking { AppNetwork.getFuncList() }

        assertEquals("search", response?.data?.single()?.key)
    }
}
