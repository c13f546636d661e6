package works.smithvarmint.btsmp1

import kotlinx.coroutines.flow.FlowCollector

import works.smithvarmint.btsmp1.update.InstallResult

/** Collects install results and feeds them to the view model. */
class InstallResultCollector(private val model: MainViewModel) :
    FlowCollector<InstallResult> {
    /**
     * Results reach the model one at a time, in emission order.
     */
    override suspend fun emit(value: InstallResult) { model.onInstallResult(value) }
}
