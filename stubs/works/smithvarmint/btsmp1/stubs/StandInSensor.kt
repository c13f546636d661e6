package works.smithvarmint.btsmp1.stubs

// Stand-in for a BTSMP1 sensor, a device that is not rebuilt here. Under Robolectric the app's
// unchanged GattConnection talks to it through StandInGatt: it holds the characteristic values,
// answers reads and writes, checks the PIN and counts failures in the lockout characteristic,
// refuses the command byte order that its firmware doesn't use with status 0x20, keeps a flash
// copy that CMD_WRITE_FLASH fills and CMD_INSTANT_RESET restores while dropping the link, and
// advertises its name (with Eddystone while factory-fresh).

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import works.smithvarmint.btsmp1.ble.Protocol
import works.smithvarmint.btsmp1.util.MacParser

class StandInSensor(
    private val adapter: BluetoothAdapter,
    mac12: String,
    provisioned: Boolean = false,
    private val fw: String = "MP1 2.4.1",
    /** Byte order in which this firmware reads commands. */
    private val littleEndian: Boolean = false,
) {
    val device: BluetoothDevice = adapter.getRemoteDevice(MacParser.toColon(mac12))
    private var ram = mutableMapOf<UUID, ByteArray>()
    private var flash: Map<UUID, ByteArray>
    private var authenticated = false
    private var failures = 0
    /** Drops the link instead of answering the next flash commit. */
    var dropNextCommit = false

    init {
        val last4 = MacParser.last4(mac12)
        ram[Protocol.NAME] = (if (provisioned) "SVW-$last4" else "MP1_$last4").toByteArray()
        ram[Protocol.PASSWORD] = (if (provisioned) Protocol.SVW_PIN else Protocol.FACTORY_PIN).toByteArray()
        ram[Protocol.PROTOCOL_TYPE] = byteArrayOf(if (provisioned) Protocol.PROTO_EYE_SENSOR_ONLY.toByte() else 0)
        ram[Protocol.ADV_INTERVAL] = u16(if (provisioned) 5000 else 1000)
        ram[Protocol.MOVEMENT_START] = u16(0)
        ram[Protocol.MOVEMENT_STOP] = u16(5)
        ram[Protocol.EVENT_ADV_BURST] = u16(3)
        ram[Protocol.SENSOR_BITMASK] = byteArrayOf(Protocol.SENSOR_ALL.toByte())
        ram[Protocol.COMMAND] = u16(0)
        flash = ram.toMap()
        sensors[device.address] = this
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        advertise()
    }

    /** The value that [uuid] holds now, as the app would read it. */
    fun value(uuid: UUID): ByteArray = ram.getValue(uuid)

    private fun accept(gatt: BluetoothGatt) {
        authenticated = false
        val custom = BluetoothGattService(Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        (ram.keys + Protocol.LOCKOUT).forEach { custom.addCharacteristic(characteristic(it)) }
        val dis = BluetoothGattService(Protocol.DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        dis.addCharacteristic(characteristic(Protocol.FW_REVISION))
        shadowOf(gatt).addDiscoverableService(custom)
        shadowOf(gatt).addDiscoverableService(dis)
        shadowOf(gatt).notifyConnection(device.address)
    }

    private fun characteristic(uuid: UUID) = BluetoothGattCharacteristic(
        uuid,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    /** Answers a read: the value and a GATT status. */
    fun read(uuid: UUID): Pair<ByteArray, Int> = when (uuid) {
        Protocol.FW_REVISION -> fw.toByteArray()
        Protocol.LOCKOUT -> byteArrayOf(failures.toByte())
        Protocol.PASSWORD -> ByteArray(0)
        else -> ram.getValue(uuid)
    } to BluetoothGatt.GATT_SUCCESS

    /** Answers a write with a GATT status; null when a reset answered it and dropped the link, or a commit dropped it. */
    fun write(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray): Int? {
        val uuid = c.uuid
        if (uuid == Protocol.PASSWORD && !authenticated) {
            if (failures < Protocol.LOCKOUT_MAX && value.contentEquals(ram[Protocol.PASSWORD])) {
                authenticated = true
                failures = 0
                return BluetoothGatt.GATT_SUCCESS
            }
            if (failures < Protocol.LOCKOUT_MAX) failures++
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        }
        if (!authenticated) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        if (uuid != Protocol.COMMAND) {
            ram[uuid] = value
            return BluetoothGatt.GATT_SUCCESS
        }
        val command = if (value.size != 2) -1 else if (littleEndian) u16le(value[0], value[1]) else u16le(value[1], value[0])
        return when (command) {
            Protocol.CMD_WRITE_FLASH -> if (dropNextCommit) {
                dropNextCommit = false
                drop(gatt, 8)
                null
            } else {
                flash = ram.toMap()
                BluetoothGatt.GATT_SUCCESS
            }
            Protocol.CMD_INSTANT_RESET -> {
                ram = flash.toMutableMap()
                authenticated = false
                advertise()
                @Suppress("DEPRECATION")
                callback(gatt).onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS)
                drop(gatt, 19)
                null
            }
            else -> Protocol.STATUS_BAD_VALUE
        }
    }

    private fun callback(gatt: BluetoothGatt) = Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback

    private fun drop(gatt: BluetoothGatt, status: Int) =
        callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)

    /** Advertises the current name, with Eddystone while the protocol type is the factory one. */
    private fun advertise() {
        val name = ram.getValue(Protocol.NAME)
        var bytes = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
        if (ram.getValue(Protocol.PROTOCOL_TYPE)[0].toInt() != Protocol.PROTO_EYE_SENSOR_ONLY) {
            bytes += byteArrayOf(3, 0x03, 0xAA.toByte(), 0xFE.toByte())
        }
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        shadowOf(device).setName(String(name))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, 0x1, 1, 0, 0xFF, 127, -50, 0, record, System.nanoTime()),
        )
    }

    private fun u16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())

    private fun u16le(lo: Byte, hi: Byte) = (lo.toInt() and 0xFF) or ((hi.toInt() and 0xFF) shl 8)

    companion object {
        /** Sensors in range, by colon MAC. */
        val sensors = mutableMapOf<String, StandInSensor>()
    }
}

/** The GATT side of the stand-in sensors: answers the app's reads and writes with logic. */
@Implements(BluetoothGatt::class)
class StandInGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var realGatt: BluetoothGatt

    private fun sensor() = StandInSensor.sensors.getValue(realGatt.device.address)

    @Implementation
    public override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        val (value, status) = sensor().read(c.uuid)
        @Suppress("DEPRECATION")
        c.value = value
        gattCallback.onCharacteristicRead(realGatt, c, status)
        return true
    }

    @Implementation(minSdk = 33)
    public override fun writeCharacteristic(c: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        @Suppress("DEPRECATION")
        sensor().write(realGatt, c, value)?.let { gattCallback.onCharacteristicWrite(realGatt, c, it) }
        return BluetoothStatusCodes.SUCCESS
    }
}
