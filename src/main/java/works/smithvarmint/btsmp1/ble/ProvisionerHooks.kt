package works.smithvarmint.btsmp1.ble

import works.smithvarmint.btsmp1.data.RegistryEntry

/** Injected persistence callbacks used during provisioning. */
class ProvisionerHooks(
    val onPinChanged: suspend (String) -> Unit,
    val priorEntry: suspend (String) -> RegistryEntry?,
    val onProvisioned: suspend (ProvisionRecord) -> Unit,
    val commandOrderLittle: suspend (String) -> Boolean?,
    val learnCommandOrder: suspend (String, Boolean) -> Unit,
)
