package works.smithvarmint.btsmp1.ble

import android.bluetooth.BluetoothDevice

/** Raw scan findings used for state inference. */
data class ScanFindings(
    val device: BluetoothDevice,
    val advertisedName: String?,
    val eddystone: Boolean,
)
