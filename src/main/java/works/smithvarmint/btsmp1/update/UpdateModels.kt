package works.smithvarmint.btsmp1.update

import org.json.JSONObject

const val VERSION_URL = "https://downloads.example/version.json"

/** Fallback used when the server didn't supply an explicit `apk` URL. */
const val DEFAULT_APK_URL = "https://downloads.example/app.apk"

/** Parses server's version.json into a RemoteVersion. */
fun parseVersionJson(body: String): RemoteVersion? = try {
    val o = JSONObject(body)
    val code = o.optInt("versionCode", -1)
    // A missing or negative versionCode rejects the whole payload. A missing versionName defaults
    // from the code, e.g. 7 gives "1.7".
    if (code < 0) null else RemoteVersion(
        versionCode = code,
        versionName = o.optString("versionName", "1.$code"),
        sha = o.optString("sha", ""),
        apk = o.optString("apk", DEFAULT_APK_URL),
    )
} catch (_: Exception) {
    // Malformed JSON yields null rather than throwing.
    null
}
