package works.smithvarmint.btsmp1.stubs

// Stand-in for the release server, which is outside code: serves version.json and the APK from
// this machine with the JDK's own HTTP server, on a loopback port. versionCode null serves no
// version.json and no APK (404).

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ReleaseServer(var versionCode: Int? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val code = versionCode
            val body = when {
                exchange.requestURI.path == "/version.json" && code != null ->
                    """{"versionCode": $code, "versionName": "1.$code", "sha": "0000000", "apk": "$base/app.apk"}"""
                exchange.requestURI.path == "/app.apk" && code != null -> "stand-in APK for version $code"
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        System.setProperty("btsmp1.update.url", "$base/version.json")
    }

    override fun close() = server.stop(0)
}
