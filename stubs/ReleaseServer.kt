// Local stand-in for the GitHub and Gitee release APIs that UpdateScheduler.check asks. It serves
// the releases it is given (newest first, as both services list them) on 127.0.0.1; the JVM
// property guanjia.update.base points the check at start()'s URL.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray

class ReleaseServer(private val releases: JSONArray) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start(): String {
        server.createContext("/") { exchange ->
            val items = (0 until releases.length()).map { releases.getJSONObject(it) }
            val path = exchange.requestURI.path
            val body = when {
                // GitHub: the newest release that is neither draft nor prerelease
                path.matches(Regex("/repos/[^/]+/[^/]+/releases/latest")) -> items
                    .firstOrNull { !it.optBoolean("draft") && !it.optBoolean("prerelease") }?.toString()
                // Gitee: one page of the list
                path.matches(Regex("/api/v5/repos/[^/]+/[^/]+/releases")) -> {
                    val count = exchange.requestURI.query?.substringAfter("per_page=")?.toIntOrNull()
                    JSONArray(items.take(count ?: items.size)).toString()
                }
                else -> null
            }
            val bytes = body?.toByteArray()
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)
}
