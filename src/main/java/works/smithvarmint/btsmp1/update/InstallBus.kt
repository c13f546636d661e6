/*
 * A process-wide hub: the receiver publishes with tryEmit, which never suspends. With no replay, a
 * result sent while nobody collects is lost, and once eight are buffered, tryEmit drops the next
 * one.
 */
package works.smithvarmint.btsmp1.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Carries install results from [InstallStatusReceiver] to the view model. */
object InstallBus {
    private val _events = MutableSharedFlow<InstallResult>(extraBufferCapacity = 8)
    val events: SharedFlow<InstallResult> = _events.asSharedFlow()

    fun publish(result: InstallResult) {
        _events.tryEmit(result)
    }
}
