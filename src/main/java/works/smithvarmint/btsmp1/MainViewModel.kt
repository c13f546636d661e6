/*
 * Backs the main screen. It holds the target MAC, the settings, the log lines and several progress
 * flags as StateFlows, and it runs Bluetooth provisioning, identification, persistence checks, raw
 * debug reads and writes, and in-app updates on the IO dispatcher. Each Bluetooth operation
 * refuses to start while its flag is set, sets that flag, and clears it in a finally block. Each
 * operation also builds a fresh Provisioner whose hooks write back into the settings store and the
 * provisioning registry. Every message goes through log, which appends to one shared list that the
 * export functions serialize.
 */
package works.smithvarmint.btsmp1

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import works.smithvarmint.btsmp1.ble.CharInfo
import works.smithvarmint.btsmp1.ble.LogLevel
import works.smithvarmint.btsmp1.ble.LogLine
import works.smithvarmint.btsmp1.ble.Logger
import works.smithvarmint.btsmp1.ble.Protocol
import works.smithvarmint.btsmp1.ble.ProvisionTarget
import works.smithvarmint.btsmp1.ble.Provisioner
import works.smithvarmint.btsmp1.ble.ProvisionerHooks
import works.smithvarmint.btsmp1.ble.RunOptions
import works.smithvarmint.btsmp1.ble.StateInference
import works.smithvarmint.btsmp1.ble.StateInferer
import works.smithvarmint.btsmp1.ble.parseHex
import works.smithvarmint.btsmp1.ble.toHexCompact
import works.smithvarmint.btsmp1.data.EventConfig
import works.smithvarmint.btsmp1.data.MagnetEventMode
import works.smithvarmint.btsmp1.data.ProvisionRegistry
import works.smithvarmint.btsmp1.data.RegistryEntry
import works.smithvarmint.btsmp1.data.Settings
import works.smithvarmint.btsmp1.data.SettingsStore
import works.smithvarmint.btsmp1.update.ApkInstaller
import works.smithvarmint.btsmp1.update.InstallBus
import works.smithvarmint.btsmp1.update.InstallResult
import works.smithvarmint.btsmp1.update.RemoteVersion
import works.smithvarmint.btsmp1.update.UpdateChecker
import works.smithvarmint.btsmp1.update.UpdateStatus
import works.smithvarmint.btsmp1.util.MacParser
import works.smithvarmint.btsmp1.util.buildLogExport
import works.smithvarmint.btsmp1.util.capturedDtg
import works.smithvarmint.btsmp1.util.logFileName

/**
 * The Application is needed here because system services and each Provisioner get their context
 * from getApplication().
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    internal val settingsStore = SettingsStore(app)
    internal val registry = ProvisionRegistry(app)
    private val updateChecker = UpdateChecker()

    // Settings are persisted by the store and exposed as a flow.
    val settings: StateFlow<Settings> = settingsStore.flow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

    // In-app update state; checked on start.
    private val _update = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val update: StateFlow<UpdateStatus> = _update.asStateFlow()

    /**
     * Kotlin runs this block before the properties declared below it are initialized. That is only
     * workable because the synchronous part of checkForUpdate touches only _update, and because a
     * silent check never logs.
     */
    init {
        // On a silent startup check, a failed fetch restores the prior Idle status without adding
        // a log line.
        checkForUpdate(silent = true)
        // Install results arrive on the InstallBus; surface them in the log.
        viewModelScope.launch { InstallBus.events.collect(InstallResultCollector(this@MainViewModel)) }
    }

    private val _mac = MutableStateFlow<String?>(null)
    val mac: StateFlow<String?> = _mac.asStateFlow()

    private val _logs = MutableStateFlow<List<LogLine>>(emptyList())
    val logs: StateFlow<List<LogLine>> = _logs.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    // State inference, recommit gate and the persistence-verify target.
    internal val _inference = MutableStateFlow<StateInference?>(null)
    /**
     * Stays null until a registry entry is found for the current MAC. Each new MAC input resets it
     * to null.
     */
    val inference: StateFlow<StateInference?> = _inference.asStateFlow()
    internal val _recommitNeeded = MutableStateFlow(false)
    val recommitNeeded: StateFlow<Boolean> = _recommitNeeded.asStateFlow()
    private val _verifyTarget = MutableStateFlow<ProvisionTarget?>(null)
    /**
     * Is non-null only after a run that succeeded with a registry entry showing no recommit
     * needed. It is cleared by a new MAC, by a new provision, or by a confirmed verify.
     */
    val verifyTarget: StateFlow<ProvisionTarget?> = _verifyTarget.asStateFlow()
    /**
     * Set only by identify. The debug ops and provision check _busy and not this flag.
     */
    internal val _identifying = MutableStateFlow(false)
    val identifying: StateFlow<Boolean> = _identifying.asStateFlow()

    // Alternate-encoding attempts, off by default.
    private val _altEncodings = MutableStateFlow(false)
    val altEncodings: StateFlow<Boolean> = _altEncodings.asStateFlow()

    /**
     * Reads the latest settings snapshot. Until the store emits, this is the default Settings().
     */
    val newPin: String get() = settings.value.newPin

    // Developer/debug panel visibility, off by default.
    private val _debugVisible = MutableStateFlow(false)
    val debugVisible: StateFlow<Boolean> = _debugVisible.asStateFlow()

    fun onPrefixChange(value: String) = viewModelScope.launch { settingsStore.setPrefix(value) }
    fun onIntervalChange(value: String) = viewModelScope.launch {
        // A non-number leaves the stored interval unchanged.
        saveInterval(value)
    }
    fun onPinChange(value: String) = viewModelScope.launch {
        // Keeps only digits and at most six of them, so "12a3456789" is stored as "123456".
        settingsStore.setCurrentPin(value.filter { it.isDigit() }.take(6))
    }
    fun onNewPinChange(value: String) = viewModelScope.launch {
        settingsStore.setNewPin(value.filter { it.isDigit() }.take(6))
    }
    /**
     * Held only in memory and never persisted. It is read when an identify or provision run
     * starts.
     */
    fun onAltEncodingsChange(value: Boolean) { _altEncodings.value = value }

    fun onMovementStartChange(value: String) = viewModelScope.launch {
        saveMovementStart(value)
    }
    fun onMovementStopChange(value: String) = viewModelScope.launch {
        saveMovementStop(value)
    }
    fun onEventBurstChange(value: String) = viewModelScope.launch {
        saveEventBurst(value)
    }
    fun onMagnetModeChange(mode: MagnetEventMode) = viewModelScope.launch {
        settingsStore.setMagnetMode(mode)
    }
    fun toggleDebug() { _debugVisible.update { !it } }

    /**
     * An unparseable input sets the MAC to null.
     */
    fun onMacInput(raw: String) {
        val m = MacParser.parse(raw)
        _mac.value = m
        // The per-device state is reset before the registry lookup, so the previous MAC's
        // inference, recommit gate or verify target never shows against the new one.
        _inference.value = null
        _recommitNeeded.value = false
        _verifyTarget.value = null
        if (m != null) refreshRegistryInference(m)
    }

    /** Pull the persisted registry entry for [mac] and surface its inference + recommit gate. */
    private fun refreshRegistryInference(mac: String) = viewModelScope.launch {
        val entry = registry.get(mac) ?: return@launch
        // The registry read suspends, so the user may have typed another MAC meanwhile. Without
        // this check, an older lookup could overwrite state that belongs to the newer MAC.
        if (_mac.value != mac) return@launch
        // The inference is built from the stored name alone, since no entry means the launch
        // returned earlier.
        _inference.value = StateInferer.infer(entry.name, null, false)
        _recommitNeeded.value = entry.commitState.needsRecommit
    }

    /** Identify the target sensor; ignored while busy or already identifying. */
    fun identify() {
        val m = _mac.value ?: return
        // identify tracks its own progress with _identifying rather than _busy, but it still
        // refuses to start while either flag is set.
        if (_identifying.value || _busy.value) return
        val adapter = bluetoothAdapter()
        if (adapter == null || !adapter.isEnabled) { log("Bluetooth is off — enable it and retry.", LogLevel.ERR); return }
        _identifying.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val target = currentTarget(m)
                val prov = buildProvisioner(adapter, target)
                // The alternate-encodings toggle is read once, inside the coroutine, so flipping
                // it mid-run has no effect on this run.
                prov.identify(target, tryAltEncodings = _altEncodings.value)
                // Scan and inference last: identifyDevice clears the flag when it ends.
                identifyDevice(adapter, m)
            } finally { _identifying.value = false }
        }
    }

    /**
     * For example, a prefix of " tag " yields "TAG-" followed by MacParser.last4 of the MAC. The
     * result is null when the trimmed prefix is empty or no MAC is set.
     */
    fun previewName(): String? {
        val pfx = settings.value.prefix.trim()
        val m = _mac.value
        return if (pfx.isEmpty() || m == null) null else "${pfx.uppercase()}-${MacParser.last4(m)}"
    }

    /**
     * Returns true only when nothing is running and both a prefix and a MAC are present, which is
     * the same condition provision checks first.
     */
    fun canProvision(): Boolean = !_busy.value && previewName() != null

    fun clearLog() { _logs.value = emptyList() }

    /** A log serialized for export: its text and a file name. */
    data class ExportedLog(val text: String, val fileName: String)

    /** Serialize the header (capture time, app and Android version, phone, target MAC in
     *  colon form) followed by the current log lines. */
    fun buildLogText(nowMs: Long): String {
        /**
         * The pairs keep this order in the export. A missing MAC prints as a dash.
         */
        val header = listOf(
            "Captured" to capturedDtg(nowMs),
            "App version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.GIT_SHA})",
            "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "Phone" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "Target MAC" to (_mac.value?.let(MacParser::toColon) ?: "—"),
        )
        return buildLogExport(header, _logs.value)
    }

    fun exportLog(): ExportedLog {
        // One timestamp feeds both the header and the file name, so the two always agree.
        val at = System.currentTimeMillis()
        return ExportedLog(buildLogText(at), logFileName(at))
    }

    fun provision() {
        if (!canProvision()) return
        val m = _mac.value ?: return
        val target = currentTarget(m)
        // validate logs the first failing rule itself, so a rejected target returns here without
        // starting any Bluetooth work.
        if (!validate(target)) return

        _busy.value = true
        _verifyTarget.value = null
        // The log is cleared before the run, so an export afterwards covers only this run.
        clearLog()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // If runProvision returns early or throws, the finally block still drops _busy.
                runProvision(target)
            } finally { _busy.value = false }
        }
    }

    private suspend fun runProvision(target: ProvisionTarget) {
        // When Bluetooth is off, enabledAdapter has already logged the reason, and returning here
        // lets provision's finally block reset _busy.
        val adapter = enabledAdapter() ?: return
        val prov = buildProvisioner(adapter, target)
        val ok = prov.run(target, RunOptions(target.currentPin, _altEncodings.value))
        // Re-read the registry entry: its commit state gates the recommit and verify UI.
        val finalEntry = registry.get(target.mac12)
        _recommitNeeded.value = finalEntry?.commitState?.needsRecommit == true
        // Cases: when the run succeeds and needsRecommit is false, verify is offered; when
        // needsRecommit is true, recommit is flagged and verify is withheld; when no entry exists,
        // both stay off. A failed run never offers verify.
        _verifyTarget.value = if (ok && finalEntry?.commitState?.needsRecommit == false) target else null
        log(if (ok) "DONE — sensor provisioned." else "Provisioning did not complete cleanly.",
            if (ok) LogLevel.OK else LogLevel.WARN)
    }

    /** Check that the last provisioned target's config persisted. */
    fun verifyPersistence() {
        // Works only on the target that the last successful provision stored, and does nothing
        // while another operation holds _busy.
        val target = _verifyTarget.value ?: return
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The return still passes through the finally block, so _busy is cleared.
                val adapter = enabledAdapter() ?: return@launch
                val prov = buildProvisioner(adapter, target)
                val ok = prov.verifyPersistence(target)
                // On failure, the verify target and the recommit flag are both kept, so the user
                // can retry.
                if (ok) { _verifyTarget.value = null; _recommitNeeded.value = false }
                log(if (ok) "Persistence confirmed — config survived a reboot." else "Persistence NOT confirmed — see log above.",
                    if (ok) LogLevel.OK else LogLevel.WARN)
            } finally { _busy.value = false }
        }
    }

    /**
     * Takes a snapshot of the settings, so later edits do not change a target that is already
     * running.
     */
    private fun currentTarget(mac: String): ProvisionTarget {
        val s = settings.value
        return ProvisionTarget(mac, s.prefix, s.intervalMs, s.currentPin, s.events, s.newPin)
    }

    // ── Device-debug helpers ────────────────────────────────────────

    /** Last-discovered service/characteristic map, for the debug panel. */
    private val _discovered = MutableStateFlow<List<CharInfo>>(emptyList())
    val discovered: StateFlow<List<CharInfo>> = _discovered.asStateFlow()

    /** Last raw-read value as compact hex, or null. */
    private val _rawResult = MutableStateFlow<String?>(null)
    val rawResult: StateFlow<String?> = _rawResult.asStateFlow()

    /** Discover the device's service/characteristic map. */
    fun discoverCharacteristics() = debugOp { prov, t -> _discovered.value = prov.discover(t) }

    /** One-shot read of [prefix8] (an 8-hex characteristic prefix). */
    fun rawRead(prefix8: String) {
        // An invalid prefix is rejected before _busy is touched.
        val uuid = Protocol.customCharOrNull(prefix8)
        if (uuid == null) { log("Enter an 8-hex characteristic prefix, e.g. e61c0013.", LogLevel.ERR); return }
        // A null read result clears the shown value to null.
        debugOp { prov, t -> _rawResult.value = prov.rawRead(t, uuid)?.toHexCompact() }
    }

    /** One-shot write of [hex] to [prefix8], optionally committed with [commit]. */
    fun rawWrite(prefix8: String, hex: String, commit: Boolean) {
        val uuid = Protocol.customCharOrNull(prefix8)
        if (uuid == null) { log("Enter an 8-hex characteristic prefix, e.g. e61c0013.", LogLevel.ERR); return }
        // An unparseable value is rejected before any Bluetooth work starts.
        val data = hex.parseHex()
        if (data == null) { log("Value must be an even number of hex digits, e.g. 0010.", LogLevel.ERR); return }
        // The commit flag is passed through unchanged to writeRaw.
        debugOp { prov, t -> writeRaw(prov, t, uuid, data, commit) }
    }

    /** Run a debug op against the target on the IO dispatcher; never during
     *  a provisioning run (it bails while busy). */
    private fun debugOp(block: suspend (Provisioner, ProvisionTarget) -> Unit) {
        // A missing MAC is logged as an error, but an op that is already running makes this call
        // return silently.
        val m = _mac.value
        if (m == null) { log("Scan or enter a MAC first.", LogLevel.ERR); return }
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val adapter = enabledAdapter() ?: return@launch
                // The target is built inside the coroutine, so it reflects the settings at the
                // moment the op launches.
                val target = currentTarget(m)
                block(buildProvisioner(adapter, target), target)
            } finally { _busy.value = false }
        }
    }

    /**
     * Every call builds a new Provisioner. The hooks, in order, persist a PIN as the current PIN,
     * read a registry entry, upsert a record, and read and store a per-firmware byte-order flag.
     */
    private fun buildProvisioner(adapter: BluetoothAdapter, target: ProvisionTarget): Provisioner =
        Provisioner(getApplication(), adapter, Logger { t, l -> log(t, l) },
            ProvisionerHooks(
                { pin -> settingsStore.setCurrentPin(pin) },
                { address -> registry.get(address) },
                { rec -> registry.upsert(
                    RegistryEntry(target.mac12, rec.name, rec.fw, System.currentTimeMillis(),
                        rec.pin, rec.pinGeneration, rec.commitState)) },
                { fw -> registry.commandOrderLittle(fw) },
                { fw, little -> registry.setCommandOrderLittle(fw, little) },
            ),
        )

    /**
     * Logs and returns null when there is no adapter or Bluetooth is disabled. Each caller stops
     * on null.
     */
    private fun enabledAdapter(): BluetoothAdapter? {
        val a = bluetoothAdapter()
        if (a == null || !a.isEnabled) { log("Bluetooth is off — enable it and retry.", LogLevel.ERR); return null }
        return a
    }

    /**
     * The adapter is null on hardware without Bluetooth, which the callers treat the same as
     * Bluetooth being off.
     */
    private fun bluetoothAdapter(): BluetoothAdapter? =
        (getApplication<Application>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun validate(t: ProvisionTarget): Boolean {
        // The checks run in order, and only the first failure is logged.
        if (t.deviceName.length > 12) { log("Name \"${t.deviceName}\" exceeds 12 chars — shorten the prefix.", LogLevel.ERR); return false }
        if (t.intervalMs !in Protocol.INTERVAL_RANGE) { log("Interval must be 1000–10000 ms.", LogLevel.ERR); return false }
        // Both PINs must be exactly six digits. The input handlers filter to digits but allow
        // fewer, so a stored "123" fails here.
        if (!Regex("""^\d{6}$""").matches(t.currentPin)) { log("Current PIN must be 6 digits.", LogLevel.ERR); return false }
        if (!Regex("""^\d{6}$""").matches(t.newPin)) { log("New PIN must be 6 digits.", LogLevel.ERR); return false }
        return validateEvents(t.events)
    }

    private fun validateEvents(events: EventConfig): Boolean {
        // These messages hard-code the bounds, so they stay accurate only while the Protocol
        // ranges match them.
        if (events.movementStartS !in Protocol.MOVEMENT_DELAY_RANGE) { log("Movement Start must be 0–300 s.", LogLevel.ERR); return false }
        if (events.movementStopS !in Protocol.MOVEMENT_DELAY_RANGE) { log("Movement Stop must be 0–300 s.", LogLevel.ERR); return false }
        if (events.burstS !in Protocol.EVENT_BURST_RANGE) { log("Event adv burst must be 1–300 s.", LogLevel.ERR); return false }
        return true
    }

    private fun log(text: String, level: LogLevel) {
        // update applies the append atomically, which matters because the Provisioner logs from IO
        // threads while the UI may call clearLog.
        _logs.update { it + LogLine(text, level, System.currentTimeMillis()) }
    }

    // -------- In-app update --------

    /** Check for a newer release. [silent] suppresses the outcome log (e.g. on startup). */
    fun checkForUpdate(silent: Boolean = false) {
        val current = _update.value
        // This guard keeps overlapping checks from starting, and it prevents a check from
        // overwriting an active download's status.
        if (current is UpdateStatus.Checking || current is UpdateStatus.Downloading) return
        // The status held before Checking is captured in current, so a failed fetch restores it.
        // For example, Available goes to Checking and, after a failure, back to Available.
        _update.value = UpdateStatus.Checking
        viewModelScope.launch(Dispatchers.IO) {
            val remote = updateChecker.fetch()
            _update.value = resolveUpdate(remote, silent, current)
        }
    }

    /** Map a fetch result to the next [UpdateStatus], logging the outcome unless [silent]. */
    private fun resolveUpdate(remote: RemoteVersion?, silent: Boolean, prior: UpdateStatus): UpdateStatus = when {
        remote == null -> {
            if (!silent) log("Update check failed — no network or version.json unreachable.", LogLevel.WARN)
            prior
        }
        // Only a strictly higher versionCode counts as an update. An equal or lower code resolves
        // to UpToDate.
        remote.versionCode > BuildConfig.VERSION_CODE -> {
            if (!silent) log("Update available: ${remote.versionName}.", LogLevel.INFO)
            UpdateStatus.Available(remote)
        }
        else -> {
            if (!silent) log("Up to date (${BuildConfig.VERSION_NAME}).", LogLevel.INFO)
            UpdateStatus.UpToDate
        }
    }

    /** Download the available update and launch the installer; asks for the install permission first if missing. */
    fun installUpdate() {
        // Does nothing unless the current status is Available.
        val available = _update.value as? UpdateStatus.Available ?: return
        val remote = available.remote
        val ctx = getApplication<Application>()
        // The status stays Available here, so a second tap after the permission is granted starts
        // the download.
        if (!ApkInstaller.canRequestInstalls(ctx)) {
            log("Allow “install unknown apps” for this app, then tap update again.", LogLevel.WARN)
            ApkInstaller.openInstallPermissionSettings(ctx)
            return
        }
        // Setting Downloading here also blocks checkForUpdate from running until the status
        // changes.
        _update.value = UpdateStatus.Downloading(remote)
        log("Downloading ${remote.versionName}…", LogLevel.INFO)
        viewModelScope.launch(Dispatchers.IO) {
            runDownloadInstall(remote)
        }
    }

    private suspend fun runDownloadInstall(remote: RemoteVersion) {
        val ctx = getApplication<Application>()
        // A thrown exception logs its message and yields null, so it also reaches the null branch
        // below.
        val apk = try {
            ApkInstaller.download(ctx, remote.apkUrl)
        } catch (e: Exception) {
            log("Download failed: ${e.message}", LogLevel.ERR)
            null
        }
        // Without a downloaded apk, log the failure and reset to Available.
        if (apk == null) {
            // The generic line is logged only while the status is still Downloading. Either way,
            // the status returns to Available so the user can retry.
            if (_update.value is UpdateStatus.Downloading) log("Download failed — could not fetch the APK.", LogLevel.ERR)
            _update.value = UpdateStatus.Available(remote)
            return
        }
        try {
            log("Launching installer — confirm the install when Android asks.", LogLevel.INFO)
            // The status stays Downloading while the installer runs. onInstallResult moves it back
            // to Available on failure.
            ApkInstaller.install(ctx, apk)   // result arrives later via InstallBus
        } catch (e: Exception) {
            log("Could not start installer: ${e.message}", LogLevel.ERR)
            _update.value = UpdateStatus.Available(remote)
        }
    }

    /**
     * Called for each event that the collector started in init delivers.
     */
    internal fun onInstallResult(result: InstallResult) = when (result) {
        // On success, the update status is left unchanged.
        InstallResult.Success -> { log("Update installed.", LogLevel.OK) }
        is InstallResult.Failure -> {
            log(result.message, LogLevel.WARN)
            (_update.value as? UpdateStatus.Downloading)?.let { _update.value = UpdateStatus.Available(it.remote) }
        }
    }
}
