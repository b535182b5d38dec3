package eu.kanade.tachiyomi.network

import android.content.Context
import com.example.comic.addSocksAuthenticator
import java.io.IOException
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient

/** The HTTP client that sources use; each request goes through the host's proxy of that moment. */
class NetworkHelper(context: Context) {

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .connectionPool(pool)
        .proxySelector(object : ProxySelector() {
            override fun select(uri: URI?): List<Proxy> = listOf(
                proxy?.let {
                    Proxy(if (it.socks) Proxy.Type.SOCKS else Proxy.Type.HTTP, InetSocketAddress.createUnresolved(it.host, it.port))
                } ?: Proxy.NO_PROXY,
            )

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        .proxyAuthenticator { _, response ->
            val p = proxy
            if (p == null || p.user.isEmpty() || response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(p.user, p.pass)).build()
        }
        .build()

    companion object {
        /** Shared by every client, so that a change of proxy drops all idle connections. */
        private val pool = ConnectionPool()

        /** The proxy of the current call, or null for none; a change drops the idle connections. */
        @Volatile
        var proxy: HostProxy? = null
            set(value) {
                if (value == field) return
                field = value
                if (value?.socks == true && value.user.isNotEmpty()) socksAuth
                pool.evictAll()
            }

        /** SOCKS credentials reach the connection only through the JVM's Authenticator. */
        private val socksAuth by lazy {
            addSocksAuthenticator { host, port ->
                proxy?.takeIf { it.socks && it.host == host && it.port == port }
                    ?.let { PasswordAuthentication(it.user, it.pass.toCharArray()) }
            }
        }
    }
}

/** A response whose status is not a success. */
class HttpException(val code: Int) : IllegalStateException("HTTP error $code")
