/*
 * Drives a sensor over GATT. Every public job opens its own GattConnection through session, which
 * connects, optionally checks that all REQUIRED characteristics exist, runs the job, and closes
 * the link whatever happens. Provisioning goes: firmware read, PIN candidates from the inferred
 * state, authentication within the lockout limits, config writes, new PIN, flash commit, reset.
 * The command byte order learned by commit is kept in orderLittle and reused by the reset. hooks
 * store the new PIN, the provision records and the learned order per firmware.
 */
package works.smithvarmint.btsmp1.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.TimeoutCancellationException
import works.smithvarmint.btsmp1.data.CommitState
import works.smithvarmint.btsmp1.util.MacParser

/**
 * Runs the sensor jobs over one [GattConnection] each: identify, provision, verify persistence
 * and the debug panel's discover, raw read and raw write. Every connection is closed when its job
 * ends; a GattException or a timeout is logged and gives a false or null result.
 */
@SuppressLint("MissingPermission")
class Provisioner(
    private val context: Context,
    private val adapter: BluetoothAdapter,
    val log: Logger,
    private val hooks: ProvisionerHooks,
) {
    // Command byte order that the last commit was accepted in; the reset uses it too.
    private var orderLittle = Protocol.CMD_DEFAULT_LITTLE

    /** Provisions [target]: authenticate, write the config and the new PIN, commit, reset. */
    suspend fun run(target: ProvisionTarget, opts: RunOptions): Boolean = session(target, true) { conn ->
        val fw = readFw(conn)
        // The accepted pair is kept because its encoding is reused for the new PIN.
        val auth = authenticate(conn, candidates(target, opts.manualPin), opts.tryAltEncodings)
            ?: return@session false
        // Only a warning: the value is still written.
        if (target.events.burstS > Protocol.EVENT_BURST_WARN_S) {
            log.warn("Event burst ${target.events.burstS} s is above ${Protocol.EVENT_BURST_WARN_S} s — it costs battery.")
        }
        // A refused write throws out of the loop to session, which logs it and returns null; the
        // writes before it stay on the sensor.
        for ((label, uuid, value) in config(target)) {
            conn.write(Protocol.SERVICE, uuid, value)
            log.ok("✓ Set $label.")
        }
        conn.write(Protocol.SERVICE, Protocol.PASSWORD, auth.second.encode(target.newPin))
        // The hook runs before the commit, so the stored PIN follows the write even when the
        // commit then fails.
        hooks.onPinChanged(target.newPin)
        log.ok("✓ New PIN set (${Protocol.PIN_MASK}).")
        val state = commit(conn, fw)
        // The record is stored for every commit state, FAILED and UNKNOWN included, so a failed or
        // unknown commit is also on record.
        hooks.onProvisioned(ProvisionRecord(target.deviceName, fw, target.newPin, pinGeneration(target.newPin), state))
        // Without a confirmed commit, no reset is sent and the job reports false.
        if (state != CommitState.COMMITTED) return@session false
        log.info("Resetting the sensor…")
        try {
            // orderLittle was just set by the successful commit, so the reset goes out in the
            // accepted byte order; its errors and timeouts are ignored.
            conn.write(Protocol.SERVICE, Protocol.COMMAND, u16(Protocol.CMD_INSTANT_RESET, orderLittle))
        } catch (e: GattException) {
            // The link may drop as the sensor reboots.
        } catch (e: TimeoutCancellationException) {
        }
        log.ok("✓ Reset sent; the sensor reboots with the committed config.")
        true
    } ?: false

    /** Finds the sensor's firmware, name and the PIN slot it answers to; keeps nothing written. */
    suspend fun identify(target: ProvisionTarget, tryAltEncodings: Boolean): String? = session(target, true) { conn ->
        readFw(conn)
        log.info("Sensor name: ${conn.read(Protocol.SERVICE, Protocol.NAME).toString(Charsets.US_ASCII)}")
        val auth = authenticate(conn, candidates(target, target.currentPin), tryAltEncodings)
            ?: return@session null
        // The slot name comes from the accepted PIN; nothing is written after authenticating.
        Protocol.pinSlot(auth.first).also { log.ok("✓ The sensor answers to the $it.") }
    }

    /** Reconnects after the reset, authenticates with the new PIN and reads back what [run] wrote. */
    suspend fun verifyPersistence(target: ProvisionTarget): Boolean = session(target, true) { conn ->
        val fw = readFw(conn)
        // Only the new PIN is tried, in ASCII only, since run has already replaced the old one.
        authenticate(conn, listOf(target.newPin), false) ?: return@session false
        var same = true
        // Every setting is compared and logged, even after a mismatch, so the log lists all values
        // that did not persist.
        for ((label, uuid, want) in config(target)) {
            val got = conn.read(Protocol.SERVICE, uuid)
            if (got.contentEquals(want)) {
                log.ok("✓ Persisted: $label.")
            } else {
                same = false
                log.err("✗ Not persisted: $label — read [${got.toHexLog()}], expected [${want.toHexLog()}].")
            }
        }
        if (same) {
            // Written only when every value matched byte for byte.
            hooks.onProvisioned(ProvisionRecord(target.deviceName, fw, target.newPin, pinGeneration(target.newPin), CommitState.VERIFIED))
        }
        same
    } ?: false

    /** The custom service's characteristic map. */
    suspend fun discover(target: ProvisionTarget): List<CharInfo> = session(target, false) { conn ->
        conn.serviceCharacteristics(Protocol.SERVICE).also { list ->
            log.ok("✓ ${list.size} characteristics under ${Protocol.SERVICE}.")
            list.forEach { log.info("  ${it.uuid} properties=0x${it.properties.toString(16)}") }
        }
    } ?: emptyList()

    /**
     * Reads without authenticating and without the required-characteristics check.
     */
    suspend fun rawRead(target: ProvisionTarget, uuid: UUID): ByteArray? =
        session(target, false) { conn -> RawReadOp(uuid, this)(conn) }

    suspend fun rawWrite(target: ProvisionTarget, uuid: UUID, bytes: ByteArray, commit: Boolean): Boolean =
        session(target, false) { conn ->
            authenticate(conn, candidates(target, target.currentPin), false) ?: return@session false
            RawWriteOp(uuid, bytes, this, commit)(conn)
        } ?: false

    /** Sends the flash commit on an open, authenticated connection. */
    suspend fun commitRaw(conn: GattConnection) {
        // Reads the firmware again to pick the learned byte order; the resulting commit state is
        // not returned.
        commit(conn, readFw(conn))
    }

    /**
     * Logs a GattException or a timeout and maps it to a null result. Other exceptions pass
     * through, but the connection is closed in every case.
     */
    private suspend fun <T> session(target: ProvisionTarget, needService: Boolean, block: suspend (GattConnection) -> T): T? {
        val address = MacParser.toColon(target.mac12)
        val conn = GattConnection(context, adapter.getRemoteDevice(address), log)
        return try {
            log.info("Connecting to $address…")
            conn.connect()
            if (needService && !hasService(conn)) null else block(conn)
        } catch (e: GattException) {
            log.err("✗ ${e.message}")
            null
        } catch (e: TimeoutCancellationException) {
            log.err("✗ The sensor did not answer in time.")
            null
        } finally {
            conn.close()
        }
    }

    /**
     * On a mismatch, logs how many required characteristics are missing and then what the service
     * does contain.
     */
    private fun hasService(conn: GattConnection): Boolean {
        val missing = REQUIRED.filterNot { conn.hasCharacteristic(Protocol.SERVICE, it) }
        if (missing.isEmpty()) return true
        log.err("✗ Not a BTSMP1 sensor: ${missing.size} characteristics missing from ${Protocol.SERVICE}.")
        val present = conn.serviceCharacteristics(Protocol.SERVICE)
        log.info(if (present.isEmpty()) "The service is absent." else "Present: ${present.joinToString { it.uuid.toString() }}")
        return false
    }

    private suspend fun readFw(conn: GattConnection): String {
        // A sensor without the DIS firmware characteristic gives an empty string, which still
        // serves as the key for the learned byte order.
        val fw = if (conn.hasCharacteristic(Protocol.DIS, Protocol.FW_REVISION)) {
            conn.read(Protocol.DIS, Protocol.FW_REVISION).toString(Charsets.US_ASCII).trim()
        } else ""
        log.info("Firmware revision: ${fw.ifEmpty { "unknown" }}")
        return fw
    }

    /** PIN candidates in the order that the sensor's inferred state gives. */
    private suspend fun candidates(target: ProvisionTarget, manualPin: String): List<String> {
        val device = adapter.getRemoteDevice(MacParser.toColon(target.mac12))
        // The registry name for this MAC and the system's cached device name feed the inference
        // that orders the candidates.
        val inference = StateInferer.infer(hooks.priorEntry(target.mac12)?.name, device.name, false)
        log.info("State ${inference.state}: ${inference.detail}")
        return pinCandidates(inference.primaryIsSvw, manualPin)
    }

    /** Tries each PIN in each encoding while the lockout counter allows; the accepted pair or null. */
    private suspend fun authenticate(conn: GattConnection, pins: List<String>, alt: Boolean): Pair<String, PinEncoding>? {
        // With alt off, only ASCII is tried, so each PIN costs at most one failure.
        val encodings = if (alt) PinEncoding.values().toList() else listOf(PinEncoding.ASCII)
        // The counter is read from the sensor before the first try and again after each refusal;
        // it is never counted locally.
        var failures = lockout(conn)
        for ((i, pin) in pins.withIndex()) {
            // Moving on to a second or later PIN stops once the counter reaches
            // LOCKOUT_TRY_OTHER_MAX, so further slots are tried only while the count is low.
            if (i > 0 && failures >= Protocol.LOCKOUT_TRY_OTHER_MAX) {
                log.err("✗ Lockout counter at $failures — no other PIN slots are tried.")
                return null
            }
            for (enc in encodings) {
                // Checked before every attempt, the first included: at LOCKOUT_ABORT_AT, no
                // further PIN write is sent.
                if (failures >= Protocol.LOCKOUT_ABORT_AT) {
                    log.err("✗ Lockout counter at $failures of ${Protocol.LOCKOUT_MAX} — aborting before the sensor locks.")
                    return null
                }
                log.info("Authenticating with the ${Protocol.pinSlot(pin)} (${enc.label})…")
                try {
                    // A refused PIN surfaces as a GattException from the write. A timeout is not
                    // caught here and ends the job in session.
                    conn.write(Protocol.SERVICE, Protocol.PASSWORD, enc.encode(pin))
                    log.ok("✓ Authenticated with the ${Protocol.pinSlot(pin)}.")
                    return pin to enc
                } catch (e: GattException) {
                    failures = lockout(conn)
                    log.warn("✗ ${Protocol.pinSlot(pin)} refused — lockout counter $failures.")
                }
            }
        }
        log.err("✗ No PIN was accepted.")
        return null
    }

    /**
     * Reads the first byte as unsigned, so 0xFF gives 255, not -1; an empty value counts as 0.
     */
    private suspend fun lockout(conn: GattConnection): Int =
        conn.read(Protocol.SERVICE, Protocol.LOCKOUT).firstOrNull()?.toInt()?.and(0xFF) ?: 0

    /** CMD_WRITE_FLASH in the learned byte order, then in the other one on a bad-value refusal. */
    private suspend fun commit(conn: GattConnection, fw: String): CommitState {
        // Uses the byte order learned for this firmware, or the default when none is stored.
        val first = hooks.commandOrderLittle(fw) ?: Protocol.CMD_DEFAULT_LITTLE
        // At most two tries: the first order, then its opposite.
        for (little in listOf(first, !first)) {
            val order = if (little) "little-endian" else "big-endian"
            log.info("Committing to flash ($order command)…")
            try {
                conn.write(Protocol.SERVICE, Protocol.COMMAND, u16(Protocol.CMD_WRITE_FLASH, little))
            } catch (e: GattException) {
                // After a dropped link the sensor may or may not have written flash, so the state
                // is UNKNOWN and no retry is made.
                if (e.message.orEmpty().startsWith("Disconnected")) {
                    log.err("✗ The link dropped before the commit was answered — commit state unknown.")
                    return CommitState.UNKNOWN
                }
                // Only a bad-value refusal leads to the other byte order; any other status ends
                // with FAILED.
                if (e.status != Protocol.STATUS_BAD_VALUE) {
                    log.err("✗ Commit refused: ${e.message}")
                    return CommitState.FAILED
                }
                log.warn("Commit refused in $order byte order (bad value).")
                continue
            } catch (e: TimeoutCancellationException) {
                log.err("✗ No answer to the commit — commit state unknown.")
                return CommitState.UNKNOWN
            }
            // Stored for the reset in run and, through the hook, for later commits on this
            // firmware.
            orderLittle = little
            hooks.learnCommandOrder(fw, little)
            log.ok("✓ Committed to flash.")
            return CommitState.COMMITTED
        }
        log.err("✗ Commit refused in both byte orders.")
        return CommitState.FAILED
    }

    /** What [run] writes and [verifyPersistence] reads back: label, characteristic, value. */
    private fun config(t: ProvisionTarget): List<Triple<String, UUID, ByteArray>> {
        val mode = t.events.magnetMode
        // Starts from SENSOR_ALL, clears 0x04 when the mode has no detect, and clears 0x08 when it
        // has no loss. For example, 0x0F with only detect on gives 0x07.
        val mask = Protocol.SENSOR_ALL and
            (if (mode.detect) 0xFF else MAGNET_DETECT_BIT.inv()) and (if (mode.loss) 0xFF else MAGNET_LOSS_BIT.inv())
        // The list order is both the write order in run and the read-back order in
        // verifyPersistence.
        return listOf(
            Triple("name ${t.deviceName}", Protocol.NAME, t.deviceName.toByteArray(Charsets.US_ASCII)),
            Triple("interval ${t.intervalMs} ms", Protocol.ADV_INTERVAL, u16(t.intervalMs, true)),
            Triple("movement start ${t.events.movementStartS} s", Protocol.MOVEMENT_START, u16(t.events.movementStartS, true)),
            Triple("movement stop ${t.events.movementStopS} s", Protocol.MOVEMENT_STOP, u16(t.events.movementStopS, true)),
            Triple("event burst ${t.events.burstS} s", Protocol.EVENT_ADV_BURST, u16(t.events.burstS, true)),
            Triple("sensor bitmask 0x%02X (magnet ${mode.label})".format(mask), Protocol.SENSOR_BITMASK, byteArrayOf(mask.toByte())),
            Triple("protocol type eye-sensor only", Protocol.PROTOCOL_TYPE, byteArrayOf(Protocol.PROTO_EYE_SENSOR_ONLY.toByte())),
        )
    }

    private fun pinGeneration(pin: String) = if (pin == Protocol.SVW_PIN) Protocol.PIN_GENERATION_SVW else "operator"

    /**
     * Builds two bytes, low byte first when little: 7000 is 0x1B58, giving 58 1B little-endian and
     * 1B 58 big-endian. Bits above 16 are dropped.
     */
    private fun u16(v: Int, little: Boolean) =
        if (little) byteArrayOf(v.toByte(), (v shr 8).toByte()) else byteArrayOf((v shr 8).toByte(), v.toByte())

    private companion object {
        const val MAGNET_DETECT_BIT = 0x04
        const val MAGNET_LOSS_BIT = 0x08
        // All ten must be present under SERVICE for the jobs that ask for the service check.
        val REQUIRED = listOf(
            Protocol.PROTOCOL_TYPE, Protocol.ADV_INTERVAL, Protocol.COMMAND, Protocol.PASSWORD, Protocol.LOCKOUT,
            Protocol.NAME, Protocol.SENSOR_BITMASK, Protocol.MOVEMENT_START, Protocol.MOVEMENT_STOP, Protocol.EVENT_ADV_BURST,
        )
    }
}
