package works.smithvarmint.btsmp1.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.registryStore by preferencesDataStore(name = "provision_registry")

/**
 * Persistent per-device record store (keyed by the 12-hex MAC) plus the learned
 * per-firmware command byte order. Backed by a single Preferences DataStore; each
 * device value is encoded as a fixed-field record separated by the ASCII
 * unit-separator (0x1F), which can appear in neither a number nor an enum name.
 */
class ProvisionRegistry(private val context: Context) {

    suspend fun get(mac12: String): RegistryEntry? =
        context.registryStore.data
            .map { it[key(mac12)] }
            .first()
            ?.let { decode(mac12, it) }

    suspend fun upsert(entry: RegistryEntry) {
        // Overwrites the whole record for this MAC; no fields are merged.
        context.registryStore.edit { prefs ->
            prefs[key(entry.mac12)] = encode(entry)
        }
    }

    /** Stored command byte order for this firmware build, keyed by FW.
     *  null = blank fw or nothing stored yet. */
    suspend fun commandOrderLittle(fw: String): Boolean? {
        if (fw.isBlank()) return null
        // Any stored value other than "LE" reads as big-endian (false).
        return context.registryStore.data.map { it[cmdOrderKey(fw)] }.first()?.let { it == ORDER_LITTLE }
    }

    suspend fun setCommandOrderLittle(fw: String, little: Boolean) {
        // A blank fw is never stored, matching the null that commandOrderLittle returns for it.
        if (fw.isBlank()) return
        context.registryStore.edit { it[cmdOrderKey(fw)] = if (little) ORDER_LITTLE else ORDER_BIG }
    }

    private companion object {
        const val ORDER_LITTLE = "LE"
        const val ORDER_BIG = "BE"
        fun cmdOrderKey(fw: String) =
            stringPreferencesKey("cmdorder_$fw")
        // Encoding: [name, fw, epochMs, pin, pinGeneration, commitState] (ASCII 0x1F separated).
        // Records with only 5 fields (no commitState) decode with commitState=UNKNOWN.
        const val SEP = "\u001F"
        const val FIELD_COUNT = 5
        /**
         * Index of the sixth field, so FIELD_COUNT is the minimum size and commitState is
         * optional.
         */
        const val FIELD_COMMIT = 5

        fun key(mac12: String) =
            stringPreferencesKey("dev_$mac12")

        fun encode(e: RegistryEntry): String =
            listOf(e.name, e.fw, e.epochMs.toString(), e.pin, e.pinGeneration, e.commitState.name)
                .joinToString(SEP)
        fun decode(mac12: String, raw: String): RegistryEntry? {
            val f = raw.split(SEP)
            // Fewer than five fields makes the record read as absent (null) rather than
            // half-filled; five-field records predate commitState.
            if (f.size < FIELD_COUNT) return null
            return RegistryEntry(
                mac12 = mac12,
                name = f[0],
                fw = f[1],
                epochMs = f[2].toLongOrNull() ?: 0L,
                pin = f[3],
                pinGeneration = f[4],
                commitState = if (f.size > FIELD_COMMIT) CommitState.parse(f[FIELD_COMMIT]) else CommitState.UNKNOWN,
            )
        }
    }
}
