/*
 * Builds and caches OkHttp clients whose TLS trusts a chosen CA. getOkHttpClientFttr2 reads a JSON
 * certificate bundle saved in MMKV and decrypts its CA and optional PKCS12 client key with
 * decryptString. It returns either a plain client with timeouts or a client that trusts only that
 * CA, and caches either one in okHttpClient. getOkHttpClientForFttr does the same from a CA and
 * client keystore bundled in the app's assets, and caches its client in fttrOkHttpClient. Each
 * cache is filled once under the class lock and then reused, and only the MMKV certUpdate flag
 * clears okHttpClient.
 */
package cn.com.talletia.scan.cn.com.zte.rn.bridge.rnmodel

import android.content.Context
import cn.com.talletia.android.util.AESFactory
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.framework.data.utils.JsonUtil
import cn.com.talletia.scan.cn.com.zte.rn.entity.CertInfo
import cn.com.talletia.scan.cn.com.zte.rn.entity.CertResponse
import lib.zte.base.utils.UnsafeOkHttpClient
import okhttp3.OkHttpClient
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CustomOkHttpClient {

    companion object {

        /**
         * 密钥为 keyString[21,43) + "SmartCloud"，解密向量为 keyString[17,33)，解密失败时返回空串
         */
        fun decryptString(encodeString: String, keyString: String): String {
            // keyString needs at least 43 characters, or substring throws
            // StringIndexOutOfBoundsException. The 16-character vector and the 22-character key
            // slice share indices 21 to 32, and the suffix brings the key to 32 characters.
            val encryptSeed: String = keyString.substring(17, 33)
            val productName: String = keyString.substring(21, 43)
            val zteKey: String = productName + "SmartCloud"
            return AESFactory.decodeWithVector(encodeString, zteKey, encryptSeed) ?: ""
        }

        fun getOkHttpClientFttr2(): OkHttpClient? {
            // A true certUpdate flag drops the cached client, so this call rebuilds it from the
            // newly saved certificates. The flag is cleared at once, so later calls reuse the
            // rebuilt client.
            if (MmkvUtils.getBoolean("certUpdate", false)) {
                okHttpClient = null
                MmkvUtils.put("certUpdate", false)
            }

            // certInfo holds the JSON of a CertResponse. An empty value leaves all four
            // certificate fields null, which sends control to the plain client branch.
            val certInfo: String = MmkvUtils.getString("certInfo", "")
            //CA证书
            var crtInfoCa: String? = null

            //CA证书密钥
            var crtInfoCaKey: String? = null

            //客户端私钥
            var crtInfoP12: String? = null

            //客户端私钥密钥
            var crtInfoP12Key: String? = null

            if (certInfo.isNotEmpty()) {
                // If the parsed response has no crtInfo, every field stays null, the same as with
                // an empty certInfo.
                val certResponse: CertResponse = JsonUtil.fromJson<CertResponse>(certInfo, CertResponse::class.java)
                val crtInfo: CertInfo? = certResponse.crtInfo
                crtInfoCa = crtInfo?.ossxCa
                crtInfoP12 = crtInfo?.ossxP12
                crtInfoCaKey = crtInfo?.ossxCa_key
                crtInfoP12Key = crtInfo?.ossxP12_key
            }
            // Only the CA picks the branch. A client key without a CA is ignored, and a CA without
            // a client key gives server-only TLS with no client certificate.
            val isCaExit = !crtInfoCa.isNullOrEmpty()
            val isP12Exit = !crtInfoP12.isNullOrEmpty()
            if (!isCaExit) {

                // The client is checked, then the class lock is taken and it is checked again, so
                // a thread that waited on the lock sees the client another thread built and does
                // not replace it.
                if (okHttpClient == null) {
                    synchronized(CustomOkHttpClient::class.java) {
                        if (okHttpClient == null) {
                            okHttpClient = OkHttpClient.Builder()
                                    .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
                                    .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                                    .writeTimeout(15, TimeUnit.SECONDS)//设置写入超时时间
                                    .retryOnConnectionFailure(true)
                                    .build()
                        }
                    }
                }
                // Both branches share okHttpClient, so a client cached earlier by the CA branch is
                // returned here too.
                return okHttpClient
            } else {
                // Any failure below is wrapped and thrown at the end, such as decrypted text that
                // is not a certificate or a keystore that will not open, and there is no fallback
                // to the plain client.
                try {
                    // Create a new KeyStore for our app to trust.
                    val cf: CertificateFactory? = CertificateFactory.getInstance("X.509")
                    // The decrypted CA text is turned into bytes with Kotlin's default UTF-8,
                    // unlike the client key below.
                    val caInput = decryptString(crtInfoCa ?: "", crtInfoCaKey ?: "").toByteArray().run {
                        ByteArrayInputStream(this)
                    }
                    val ca: X509Certificate? = cf?.generateCertificate(caInput) as X509Certificate
                    val caKeyStore: KeyStore? = KeyStore.getInstance(KeyStore.getDefaultType())
                    // load(null, null) starts an empty keystore, so the CA stored under alias "ca"
                    // becomes the only trust anchor.
                    caKeyStore?.load(null, null)
                    caKeyStore?.setCertificateEntry("ca", ca)
                    val kmfFactory: KeyManagerFactory? = if (isP12Exit) {
                        //启用私钥
                        val clientKeyStore: KeyStore? = KeyStore.getInstance(keyStoreType)
                        // ISO-8859-1 turns each char from U+0000 to U+00FF into one byte of the
                        // same value, so U+00E9 becomes 0xE9. UTF-8 would turn it into the two
                        // bytes C3 A9 and change the keystore data.
                        val clientKS = decryptString(crtInfoP12 ?: "", crtInfoP12Key ?: "").toByteArray(Charsets.ISO_8859_1).run {
                            ByteArrayInputStream(this)
                        }
                        try {
                            // Both the decrypted PKCS12 store and its private key are opened with
                            // emptyPassword, so a store protected by any other password fails
                            // here.
                            clientKeyStore?.load(clientKS, emptyPassword.toCharArray())
                        }catch (e: Exception) {
                            throw Exception(e)
                        } finally {
                            try {
                                clientKS.close();
                            } catch (e: Exception) {
                                e.printStackTrace();
                            }
                            try {
                                caInput.close();
                            } catch (e: Exception) {
                                e.printStackTrace();
                            }

                        }
                        // The key manager presents the client certificate during the handshake.
                        // Without a p12 the factory is null, sslContext.init gets null key
                        // managers, and no client certificate is offered.
                        KeyManagerFactory.getInstance("X509").apply {
                            init(clientKeyStore, emptyPassword.toCharArray())
                        }
                    } else {
                        null
                    }
                    // Create an SSLContext that uses our TrustManager
                    val sslContext: SSLContext = SSLContext.getInstance("TLS")
                    val trustManagerFactory: TrustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // Because it is initialised with caKeyStore, the trust manager accepts only
                    // chains that lead to the decrypted CA, not the system roots.
                    trustManagerFactory.init(caKeyStore)
                    val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
                    // OkHttp's sslSocketFactory overload takes a single X509TrustManager that
                    // matches the socket factory, so any other result is rejected before the
                    // client is built.
                    if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                        throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(
                                trustManagers))

                    }
                    sslContext.init(
                            kmfFactory?.keyManagers,
                            trustManagers,
                            null)
                    val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
                    // If a client is already cached, the SSL context just built is discarded and
                    // the cached client is returned. New certificates take effect only after
                    // certUpdate clears the cache.
                    if (okHttpClient == null) {
                        synchronized(CustomOkHttpClient::class.java) {
                            if (okHttpClient == null) {
                                // The hostname verifier calls the platform default, so the server
                                // certificate must still match the requested host.
                                okHttpClient = OkHttpClient.Builder()
                                        .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                                        .hostnameVerifier { host: String?, session: SSLSession? -> HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session) }
                                        .build()
                            }

                        }
                    }
                    return okHttpClient

                } catch (e: Exception) {
                    throw Exception(e)
                }
            }
        }

        /**
         * Keystore type for both client stores: the decrypted one and the asset file.
         */
        const val keyStoreType = "PKCS12"
        /**
         * Asset file names opened by getOkHttpClientForFttr.
         */
        const val clientCertPath = "client.p12"
        const val serverCertPath = "server.crt"
        const val keyStorePassword = "<KEYSTORE_PASSWORD>"
        /**
         * Opens the decrypted client store and its key manager in getOkHttpClientFttr2.
         */
        const val emptyPassword = ""

        /**
         * Shared by both branches of getOkHttpClientFttr2. While it is null, the next call builds
         * a new client.
         */
        var okHttpClient: OkHttpClient? = null

        // The client with the app's own certificates is kept apart from the cloud client above, so
        // neither hands the other its TLS setup.
        var fttrOkHttpClient: OkHttpClient? = null

        /**
         * Each call reopens both assets and builds a full SSL context even when fttrOkHttpClient
         * is already set, and only the first client built is kept. A missing asset or a wrong
         * password surfaces as a wrapped Exception.
         */
        fun getOkHttpClientForFttr(context: Context): OkHttpClient? {

            try {
                val cf = CertificateFactory.getInstance("X.509")
                //通过服务端公钥证书初始化CA
                val caInput: InputStream = context.assets.open(serverCertPath)
                val ca = cf.generateCertificate(caInput) as X509Certificate
                val caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                caKeyStore.load(null, null)
                caKeyStore.setCertificateEntry("ca", ca)
                //启用私钥
                val clientKeyStore = KeyStore.getInstance(keyStoreType)
                val clientKS: InputStream = context.resources.assets.open(clientCertPath)
                try {
                    clientKeyStore.load(
                        clientKS,
                        keyStorePassword.toCharArray()
                    )
                } catch (e: Exception) {
                    throw Exception(e)
                } finally {
                    try {
                        clientKS.close();
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }
                    try {
                        caInput.close();
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                }
                // Create an SSLContext that uses our TrustManager
                val sslContext = SSLContext.getInstance("TLS")
                val trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(caKeyStore)
                // The same keyStorePassword unlocks the client store and its private key, so the
                // two must share it.
                val keyManagerFactory = KeyManagerFactory.getInstance("X509")
                keyManagerFactory.init(
                    clientKeyStore,
                    keyStorePassword.toCharArray()
                )
                val trustManagers = trustManagerFactory.trustManagers
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException(
                        "Unexpected default trust managers:"
                                + Arrays.toString(trustManagers)
                    )
                }
                sslContext.init(
                    keyManagerFactory.keyManagers,
                    trustManagers, null
                )
                val sslSocketFactory = sslContext.socketFactory
                // Unlike okHttpClient, nothing in this class clears this cache, so the first
                // client built here is returned by every later call.
                if (fttrOkHttpClient == null) {
                    synchronized(CustomOkHttpClient::class.java) {
                        if (fttrOkHttpClient == null) {
                            fttrOkHttpClient = OkHttpClient.Builder()
                                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                                .hostnameVerifier { hostName, session ->
                                    HttpsURLConnection.getDefaultHostnameVerifier().verify(
                                        hostName,
                                        session
                                    )
                                }
                                .build()
                        }

                    }
                }
                return fttrOkHttpClient

            } catch (e: Exception) {
                throw Exception(e)
            }

        }

        fun getCustomOkHttp(): OkHttpClient? {
            // Uses the application context from BaseApp.instance, so callers need no Context and
            // share the asset-based client and its cache.
            return getOkHttpClientForFttr(BaseApp.instance)
        }

        fun getUnSafeOkHttp(): OkHttpClient? {
            // Returns whatever the library's UnsafeOkHttpClient helper gives, and uses none of
            // this class's certificates or caches.
            return UnsafeOkHttpClient.getUnsafeOkHttpClient()

        }
    }
}
