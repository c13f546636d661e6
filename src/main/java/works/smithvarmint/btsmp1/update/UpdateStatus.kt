/*
 * States of the update flow; only Available and Downloading carry the offered RemoteVersion.
 */
package works.smithvarmint.btsmp1.update

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val remote: RemoteVersion) : UpdateStatus
    data class Downloading(val remote: RemoteVersion) : UpdateStatus
}
