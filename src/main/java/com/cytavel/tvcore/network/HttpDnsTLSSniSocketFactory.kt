package com.cytavel.tvcore.network

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * For a connection whose URL names an HttpDns IP: the TLS layer is opened with the real host
 * from the Host header, so the server gets it as SNI, and the certificate is checked against it.
 */
class HttpDnsTLSSniSocketFactory(private val conn: HttpsURLConnection) : SSLSocketFactory() {

    private val factory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites

    override fun createSocket(plainSocket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val peerHost = conn.getRequestProperty("Host") ?: host
        val socket = factory.createSocket(plainSocket, peerHost, port, autoClose) as SSLSocket
        socket.startHandshake()
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(peerHost, socket.session)) {
            socket.close()
            throw SSLPeerUnverifiedException("Cannot verify hostname: $peerHost")
        }
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket = factory.createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        factory.createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket = factory.createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        factory.createSocket(address, port, localAddress, localPort)
}
