// Stand-in for outside servers that can't be had here: one HTTPS server on 127.0.0.1:443 that
// serves the bundle update server (UpdateServerStub) and the IM relay (ImRelayStub). The JVM's
// hosts file points updates.example and im-relay.example here; build.sh makes the certificate.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    val updates = UpdateServerStub()
    val relay = ImRelayStub()
    private var server: HttpsServer? = null

    /** Starts once; it stops when the JVM that started it ends. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore", "target/stubs/keystore.p12")).inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        // The JDK's own TLS provider, whatever provider the process has put first.
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(kmf.keyManagers, null, null)
        // The JDK's TLS classes set themselves up once per JVM, with the first security provider;
        // under Robolectric that is Conscrypt, which they can't use, so it steps aside meanwhile.
        val first = Security.getProviders().first()
        Security.removeProvider(first.name)
        try { ssl.createSSLEngine() } finally { Security.insertProviderAt(first, 1) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/bundle", updates)
            createContext("/v1", relay)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }
}

internal fun HttpExchange.reply(code: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, body.size.toLong().takeIf { it > 0 } ?: -1)
    responseBody.use { it.write(body) }
}
