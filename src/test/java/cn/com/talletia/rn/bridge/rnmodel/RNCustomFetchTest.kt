/*
 * Runs the fetch module that JS calls RNCustomFetch against a loopback HTTPS server. The server
 * insists on a client certificate and trusts only the certificates in the app's client.p12 asset.
 * It echoes back, as JSON, the method, the X-Token and Content-Type headers, the subject of the
 * client's certificate and the raw body, so each test checks exactly what arrived. Requests go
 * through the fetch helper, which passes the options as a native map and waits up to 30 s for the
 * promise. JUnit builds a new instance per test, so each test gets its own server, and stop()
 * shuts it down afterwards.
 */
package cn.com.talletia.rn.bridge.rnmodel

import cn.com.talletia.scan.cn.com.zte.rn.bridge.rnmodel.CustomOkHttpClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.google.gson.Gson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * JS fetch over HTTPS with the app's client certificate, against a loopback server that knows the
 * certificates made for the app's assets and answers with what it received.
 */
@RunWith(RobolectricTestRunner::class)
class RNCustomFetchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free loopback port, and base reads the real port back from the
     * bound address.
     */
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "https://127.0.0.1:${server.address.port}"

    init {
        // The server's key pair comes from a test resource. The app's own client key store serves
        // only as the trust store, so the handshake succeeds only when the module presents a
        // certificate from that asset.
        val serverKeys = KeyStore.getInstance("PKCS12").apply {
            RNCustomFetchTest::class.java.classLoader!!.getResourceAsStream("certs/fetch-server.p12").use { load(it, "testpass".toCharArray()) }
        }
        val clientCerts = KeyStore.getInstance("PKCS12").apply {
            app.assets.open("client.p12").use { load(it, "<KEYSTORE_PASSWORD>".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(serverKeys, "testpass".toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(clientCerts) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        server.httpsConfigurator = object : HttpsConfigurator(ssl) {
            override fun configure(params: HttpsParameters) {
                // needClientAuth makes the handshake fail when no client certificate is sent,
                // instead of going on without one. peerPrincipal below relies on that, since it
                // has no principal to give for an unauthenticated peer.
                params.setSSLParameters(ssl.defaultSSLParameters.apply { needClientAuth = true })
            }
        }
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The path /text answers a plain string so the module's JSON parsing fails; every
            // other path answers the echo object.
            val answer = if (exchange.requestURI.path == "/text") "not json" else Gson().toJson(mapOf(
                "method" to exchange.requestMethod,
                "token" to exchange.requestHeaders.getFirst("X-Token"),
                "contentType" to exchange.requestHeaders.getFirst("Content-Type"),
                "client" to (exchange as HttpsExchange).sslSession.peerPrincipal.name,
                "body" to body
            ))
            val bytes = answer.toByteArray()
            // /missing still sends the echo body, so its rejection in the last test comes from the
            // 404 status alone.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun fetch(url: String, options: Map<String, Any>): PromiseImpl {
        val fetcher: RNCustomFetch = RnTestHost().module("RNCustomFetch")
        return PromiseImpl().also {
            fetcher.fetch(url, Arguments.makeNativeMap(options), it)
            // The test fails here, rather than hanging, when the promise has not settled within 30
            // 000 ms.
            assertTrue(it.await(30_000))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun PromiseImpl.json(): Map<String, Any> = Gson().fromJson(value as String, Map::class.java) as Map<String, Any>

    @Test
    fun postsJsonWithHeadersAndTheClientCertificate() {
        // the camera's cloud requests made their own client first: it must not stand in for this one
        CustomOkHttpClient.getOkHttpClientFttr2()
        val answer = fetch("$base/api/query", mapOf(
            "method" to "POST",
            "headers" to mapOf("X-Token" to "t-42"),
            "body" to "{\"devId\":\"cam-1\"}"
        )).json()
        assertEquals("POST", answer["method"])
        assertEquals("t-42", answer["token"])
        assertEquals("{\"devId\":\"cam-1\"}", answer["body"])
        // The subject name shows that the module presented the key from the asset on this request.
        assertEquals("CN=smarthome-client", answer["client"])
    }

    @Test
    fun uploadsAFileAsFormData() {
        val file = File(app.filesDir, "report.txt").apply { writeText("line one") }
        val answer = fetch("$base/api/upload", mapOf(
            "method" to "PUT",
            "formdata" to mapOf("uri" to "file://" + file.path, "name" to "report.txt", "type" to "text/plain"),
            "formdataKv" to mapOf("devId" to "cam-1")
        )).json()
        assertEquals("PUT", answer["method"])
        // Only the prefix is compared, because the boundary parameter that follows it changes from
        // request to request.
        assertTrue((answer["contentType"] as String).startsWith("multipart/form-data"))
        val body = answer["body"] as String
        assertTrue(body.contains("name=\"devId\"") && body.contains("cam-1"))
        assertTrue(body.contains("filename=\"report.txt\"") && body.contains("line one"))
    }

    @Test
    fun rejectsAnEmptyUrlAnAnswerThatIsNoJsonAndAnHttpError() {
        val fetcher: RNCustomFetch = RnTestHost().module("RNCustomFetch")
        // The empty URL is not awaited: the test expects a rejection with 1002 already present
        // when fetch returns.
        val empty = PromiseImpl().also { fetcher.fetch("", Arguments.createMap(), it) }
        assertEquals("1002", empty.code)
        // A body that is not JSON rejects with 1003, and an HTTP error rejects with its status as
        // the code, here 404.
        assertEquals("1003", fetch("$base/text", emptyMap()).code)
        assertEquals("404", fetch("$base/missing", emptyMap()).code)
    }
}
