package works.smithvarmint.btsmp1

import android.bluetooth.BluetoothAdapter

import works.smithvarmint.btsmp1.ble.DeviceScanner
import works.smithvarmint.btsmp1.ble.StateInferer

/** Scans for the given MAC and infers the device state from the scan and the registry. */
suspend fun MainViewModel.identifyDevice(adapter: BluetoothAdapter, mac: String) {
    try {
        val result = DeviceScanner.scan(adapter, mac)
        val entry = registry.get(mac)
        _inference.value = StateInferer.infer(
            entry?.name,
            result?.advertisedName,
            result?.eddystone ?: false,
        )
        val commit = entry?.commitState
        // No registry entry or no commit state counts as no recommit.
        _recommitNeeded.value = entry != null && commit != null && commit.needsRecommit
    } finally {
        // Runs even if scanning throws, so the identifying flag is always cleared.
        _identifying.value = false
    }
}
