package works.smithvarmint.btsmp1.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.TRANSPORT_LE
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thin coroutine-friendly wrapper around a single [BluetoothGatt] connection.
 *
 * Serializes GATT operations: [opMutex] allows one read/write at a time, and
 * each op awaits its own [pendingOp] deferred, completed from the GATT callback.
 *
 * Lifecycle:
 *   [connect] — call connectGatt + discoverServices; returns once services have
 *               been enumerated and the settle delay has passed.
 *   [read] / [write] — one at a time.
 *   [close] — disconnects + closes.
 */
@SuppressLint("MissingPermission")
class GattConnection(
    private val context: Context,
    private val device: BluetoothDevice,
    private val log: Logger,
) {
    private var gatt: BluetoothGatt? = null

    // connect() setup gate — completes when the link reaches STATE_CONNECTED,
    // or fails when failAll() runs after a disconnect or error status.
    private var connectGate: CompletableDeferred<Unit>? = null

    // Gates serial GATT operations (read/write). Each read/write acquires this,
    // installs a fresh deferred in [pendingOp], and awaits it until the GATT
    // callback completes it.
    private val opMutex = Mutex()
    private var pendingOp: CompletableDeferred<ByteArray>? = null
    // Human-readable label of the current in-flight op (e.g. "read 0000180f-…"
    // or "write 00001101-…"), kept so the GATT status-failure completion
    // below can name the op the stack just rejected, and so a callback
    // completes only the op it answers.
    private var pendingOpDesc: String = "?"

    private val callback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            log.info("GATT onConnectionStateChange status=$status newState=$newState")
            when {
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                    connectGate?.complete(Unit)
                }
                // Any disconnect, or any non-success status, lands here, including a
                // STATE_CONNECTED report that carries an error status.
                newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS -> {
                    failAll(GattException("Disconnected (status=$status)", status = status))
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            log.info("GATT onServicesDiscovered status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                servicesGate?.complete(Unit)
            } else {
                servicesGate?.completeExceptionally(
                    GattException("Service discovery failed (status=$status)", status = status),
                )
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            log.info("GATT onCharacteristicRead ${characteristic.uuid} status=$status")
            // A null value is reported as an empty array rather than null.
            finishOp("read ${characteristic.uuid}", status, characteristic.value ?: ByteArray(0))
        }

        // Completion callback for writes issued through either path in [issueWrite].
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            log.info("GATT onCharacteristicWrite ${characteristic.uuid} status=$status")
            // Writes carry no payload, so success completes the op with an empty array.
            finishOp("write ${characteristic.uuid}", status, ByteArray(0))
        }
    }

    private fun finishOp(desc: String, status: Int, value: ByteArray) {
        // A callback that arrives when no op was ever installed, or a late one for another op than
        // the one in flight (its own op timed out), is dropped.
        val op = pendingOp?.takeIf { desc == pendingOpDesc } ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            op.complete(value)
        } else {
            // Annotate the throwable with the raw GATT status.
            op.completeExceptionally(
                GattException(
                    "GATT $pendingOpDesc failed (status=$status / 0x${status.toString(16)})",
                    status = status,
                ),
            )
        }
    }

    private fun failAll(error: GattException) {
        // Only gates still open are failed, so a disconnect after connect() has returned leaves
        // the completed connect and services gates as they are and only aborts the in-flight op.
        connectGate?.takeIf { !it.isCompleted }?.completeExceptionally(error)
        servicesGate?.takeIf { !it.isCompleted }?.completeExceptionally(error)
        pendingOp?.takeIf { !it.isCompleted }?.completeExceptionally(error)
    }

    /**
     * Gate signalled when onServicesDiscovered fires. Created fresh per
     * [connect] call.
     */
    internal var servicesGate: CompletableDeferred<Unit>? = null

    /**
     * Connects the GATT and suspends until the service list has been enumerated,
     * then waits [SETTLE_MS] before returning. Each phase is bounded by
     * [timeoutMs] via [withTimeout].
     */
    suspend fun connect(timeoutMs: Long = CONNECT_TIMEOUT_MS) {
        // Created before connectGatt so a state change reported straight away has a gate to
        // complete.
        connectGate = CompletableDeferred()
        gatt = device.connectGatt(context, /* autoConnect */ false, callback, TRANSPORT_LE)
            ?: throw GattException("connectGatt returned null")

        // Each phase gets its own timeoutMs, so with the defaults connect() can take up to 15000 +
        // 15000 + 600 = 30600 ms.
        withTimeout(timeoutMs) { connectGate!!.await() }

        // Installed before discoverServices for the same reason as connectGate.
        servicesGate = CompletableDeferred()
        // `!= true` also catches a null gatt.
        if (gatt?.discoverServices() != true) {
            throw GattException("discoverServices returned false")
        }
        withTimeout(timeoutMs) { servicesGate!!.await() }

        log.info("Services discovered; settling ${SETTLE_MS} ms before first GATT op.")
        delay(SETTLE_MS)
    }

    /**
     * Returns true if the discovered service [service] exposes the
     * characteristic [char].
     */
    fun hasCharacteristic(service: UUID, char: UUID): Boolean =
        gatt?.getService(service)?.getCharacteristic(char) != null

    /**
     * Lists the characteristics that **are** present under [service] for
     * diagnostic logging. Returns empty list if the service itself is missing.
     */
    fun serviceCharacteristics(service: UUID): List<CharInfo> =
        gatt?.getService(service)?.characteristics?.map { c ->
            CharInfo(uuid = c.uuid, properties = c.properties)
        } ?: emptyList()

    /**
     * Reads a characteristic. Fails fast if [uuid] isn't exposed on [service].
     */
    suspend fun read(service: UUID, uuid: UUID): ByteArray = opMutex.withLock {
        // Looked up first, so a missing characteristic throws before pendingOp or pendingOpDesc
        // are touched.
        val c = characteristic(service, uuid)
        pendingOpDesc = "read $uuid"
        log.info("GATT → $pendingOpDesc")
        // The deferred is installed before the request is issued, so a callback that fires before
        // await() still finds it and completes it early.
        val op = CompletableDeferred<ByteArray>().also { pendingOp = it }
        if (gatt?.readCharacteristic(c) != true) {
            throw GattException("readCharacteristic($uuid) returned false")
        }
        // A timeout throws out of withLock, which releases opMutex so the next op can run.
        withTimeout(OP_TIMEOUT_MS) { op.await() }
    }

    suspend fun write(
        service: UUID,
        uuid: UUID,
        value: ByteArray,
    ): Unit = opMutex.withLock {
        val c = characteristic(service, uuid)
        val writeType = chooseWriteType(c)
        pendingOpDesc = "write $uuid"
        // Password bytes are never written to the log; only their length is shown.
        val payload = if (uuid == Protocol.PASSWORD) "[masked]" else "[${value.toHexLog()}]"
        log.info(
            "GATT → $pendingOpDesc type=${writeTypeName(writeType)} " +
                "payload=$payload (${value.size} bytes)",
        )
        val op = CompletableDeferred<ByteArray>().also { pendingOp = it }
        if (!issueWrite(c, value, writeType)) {
            throw GattException("writeCharacteristic($uuid) returned false")
        }
        withTimeout(OP_TIMEOUT_MS) { op.await() }
    }

    /**
     * When both write properties are set, write-with-response wins; with neither set, DEFAULT is
     * used anyway.
     */
    private fun chooseWriteType(c: BluetoothGattCharacteristic): Int =
        if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

    /**
     * Issues a GATT write using the API-version-appropriate path: the 3-arg
     * [BluetoothGatt.writeCharacteristic] on API 33+, otherwise the deprecated
     * 1-arg form with the write type and value set on the characteristic.
     */
    @Suppress("DEPRECATION")
    private fun issueWrite(
        c: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ): Boolean {
        val g = gatt ?: return false
        // API 33+ reports a BluetoothStatusCodes int, while the older call returns a Boolean; both
        // are reduced to a Boolean here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val status = g.writeCharacteristic(c, value, writeType)
            status == BluetoothStatusCodes.SUCCESS
        } else {
            // The older path carries write type and value on the characteristic object itself, so
            // both must be set before the write call.
            c.writeType = writeType
            c.value = value
            g.writeCharacteristic(c)
        }
    }

    /**
     * Every type other than NO_RESPONSE is logged as DEFAULT.
     */
    private fun writeTypeName(t: Int): String =
        if (t == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) "NO_RESPONSE" else "DEFAULT"

    /**
     * Safe to call more than once: after the first call gatt is null and both calls are skipped.
     */
    fun close() {
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: SecurityException) {
            // Ignored; the handle is dropped below either way.
        } finally {
            gatt = null
        }
    }

    /**
     * Only finds characteristics once connect() has completed service discovery.
     */
    private fun characteristic(service: UUID, uuid: UUID): BluetoothGattCharacteristic =
        gatt?.getService(service)?.getCharacteristic(uuid)
            ?: throw GattException("Characteristic $uuid not found under $service")

    private companion object {
        // Budget for each of the connect and service-discovery phases.
        const val CONNECT_TIMEOUT_MS = 15_000L

        // Budget for a single read or write to complete.
        const val OP_TIMEOUT_MS = 8_000L

        // Pause after service discovery before the first GATT op.
        const val SETTLE_MS = 600L
    }
}
