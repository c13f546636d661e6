/*
 * Fetches the version JSON with a GET on the IO dispatcher and parses it with parseVersionJson; a
 * non-2xx status, any exception or an unparseable body yields null.
 */
package works.smithvarmint.btsmp1.update

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [url] defaults to the system property btsmp1.update.url, else VERSION_URL. */
class UpdateChecker(private val url: String = System.getProperty("btsmp1.update.url") ?: VERSION_URL) {

    private companion object {
        /**
         * Used for both connect and read, so each phase can wait up to 8 seconds.
         */
        const val TIMEOUT_MS = 8000
    }

    suspend fun fetch(): RemoteVersion? = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        try {
            if (conn.responseCode !in 200..299) return@withContext null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            parseVersionJson(text)
        } catch (e: Exception) {
            null
        } finally {
            // Also runs after the early null return, so that path releases the connection too.
            conn.disconnect()
        }
    }
}
