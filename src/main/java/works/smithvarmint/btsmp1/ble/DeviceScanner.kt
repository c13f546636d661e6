/*
 * Runs one low-latency LE scan for a fixed window, filtered to a single address, and keeps only
 * the last result the callback delivered. It then reports the device, its advertised or cached
 * name, and whether the advertisement carries the Eddystone UUID.
 */
package works.smithvarmint.btsmp1.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import works.smithvarmint.btsmp1.util.MacParser

/** LE scan for one sensor, filtered on its MAC and bounded in time. */
@SuppressLint("MissingPermission")
object DeviceScanner {
    private const val SCAN_MS = 3_000L
    private val EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")

    /** The newest advertisement of [mac12] seen during the scan, or null when it was not seen. */
    suspend fun scan(adapter: BluetoothAdapter, mac12: String): ScanFindings? {
        // A null scanner, as when Bluetooth is off, ends the scan with no findings.
        val scanner = adapter.bluetoothLeScanner ?: return null
        // The callback runs on another thread, so the newest result is held in an atomic
        // reference.
        val latest = AtomicReference<ScanResult?>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = latest.set(result)
        }
        val filter = ScanFilter.Builder().setDeviceAddress(MacParser.toColon(mac12)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, callback)
        try {
            delay(SCAN_MS)
        } finally {
            scanner.stopScan(callback)
        }
        val result = latest.get() ?: return null
        val record = result.scanRecord
        // The UUID counts whether it is listed as a service UUID or as a service-data key.
        val eddystone = record?.serviceUuids?.contains(EDDYSTONE) == true || record?.serviceData?.containsKey(EDDYSTONE) == true
        return ScanFindings(result.device, record?.deviceName ?: result.device.name, eddystone)
    }
}
