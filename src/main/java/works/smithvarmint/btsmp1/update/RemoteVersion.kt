package works.smithvarmint.btsmp1.update

/** A release as the server's version.json describes it. */
data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val sha: String,
    val apk: String,
) {
    val apkUrl: String get() = apk
}

/** Outcome of a package install session. */
sealed interface InstallResult {
    data object Success : InstallResult
    data class Failure(val message: String) : InstallResult
}
