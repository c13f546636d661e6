/*
 * Builds the app's single screen in code, as a vertical LinearLayout inside a ScrollView, and
 * sends every input and button to a MainViewModel method. The settings fields are first filled
 * from one snapshot of the settings store, and only then given change listeners, so filling them
 * reports nothing back. After that, any emission of the merged view-model flows runs render, which
 * re-reads every current value and rewrites all labels, enablement and visibility. Bluetooth
 * permissions are requested last in onCreate.
 */
package works.smithvarmint.btsmp1

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import works.smithvarmint.btsmp1.data.MagnetEventMode
import works.smithvarmint.btsmp1.update.UpdateStatus
import works.smithvarmint.btsmp1.util.render

/** The app's one screen, built in code: every job of [MainViewModel] on one scrolling page. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity by viewModels, so the same view model outlives a rotation while the
     * views are built anew.
     */
    private val vm: MainViewModel by viewModels()

    /**
     * Assigned in onCreate before the state collection starts, so render never reads one of them
     * uninitialised.
     */
    private lateinit var info: TextView
    private lateinit var provision: Button
    private lateinit var verify: Button
    private lateinit var install: Button
    private lateinit var debugPanel: LinearLayout
    private lateinit var discovered: TextView
    private lateinit var rawResult: TextView
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(page) })

        // The MAC field is not filled from the store; it only reports typing.
        page.field("Target MAC").doAfterTextChanged { vm.onMacInput(it.toString()) }
        val number = InputType.TYPE_CLASS_NUMBER
        // Each field is paired with its setter. The order must match the stored values listed
        // below, because zip joins them by position; a swapped entry would show and save a value
        // under the wrong label.
        val settingFields = listOf(
            page.field("Name prefix") to vm::onPrefixChange,
            page.field("Interval ms", number) to vm::onIntervalChange,
            page.field("Current PIN", number) to vm::onPinChange,
            page.field("New PIN", number) to vm::onNewPinChange,
            page.field("Movement start s", number) to vm::onMovementStartChange,
            page.field("Movement stop s", number) to vm::onMovementStopChange,
            page.field("Event burst s", number) to vm::onEventBurstChange,
        )
        page.addView(TextView(this).apply { text = "Magnet mode" })
        val magnet = RadioGroup(this)
        // Each button gets a generated id, which RadioGroup needs to track the checked one, and
        // its mode as tag, so a checked id can be turned back into a MagnetEventMode.
        MagnetEventMode.values().forEach { mode ->
            magnet.addView(RadioButton(this).apply { id = View.generateViewId(); text = mode.label; tag = mode })
        }
        page.addView(magnet)
        // The switch starts unchecked on every launch; it is not filled from the store.
        page.addView(Switch(this).apply {
            text = "Alternate PIN encodings"
            setOnCheckedChangeListener { _, on -> vm.onAltEncodingsChange(on) }
        })
        info = page.label()
        page.button("Identify") { vm.identify() }
        // Provision, verify and install are kept in fields because render enables or hides them.
        provision = page.button("Provision") { vm.provision() }
        verify = page.button("Verify persistence") { vm.verifyPersistence() }
        page.button("Clear log") { vm.clearLog() }
        page.button("Export log") { exportLog() }
        page.button("Check for update") { vm.checkForUpdate() }
        install = page.button("Install update") { vm.installUpdate() }
        page.button("Debug") { vm.toggleDebug() }

        // Holds the debug tools; render shows or hides the whole panel from debugVisible.
        debugPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(debugPanel)
        debugPanel.button("Discover") { vm.discoverCharacteristics() }
        discovered = debugPanel.label()
        val charPrefix = debugPanel.field("Characteristic prefix (8 hex)")
        val hexValue = debugPanel.field("Hex value")
        val commit = Switch(this).apply { text = "Commit" }
        debugPanel.addView(commit)
        // The prefix and hex text are read at click time, not as they are typed.
        debugPanel.button("Read") { vm.rawRead(charPrefix.text.toString()) }
        debugPanel.button("Write") { vm.rawWrite(charPrefix.text.toString(), hexValue.text.toString(), commit.isChecked) }
        rawResult = debugPanel.label()
        // Added after the debug panel, so the log stays at the bottom of the page.
        log = page.label()

        // The settings fields are filled once from the store, then report each change.
        lifecycleScope.launch {
            // first takes one snapshot; later store changes do not refill the fields.
            val s = vm.settingsStore.flow.first()
            val stored = listOf(s.prefix, "${s.intervalMs}", s.currentPin, s.newPin,
                "${s.events.movementStartS}", "${s.events.movementStopS}", "${s.events.burstS}")
            settingFields.zip(stored).forEach { (pair, value) ->
                pair.first.setText(value)
                // The listener is attached after setText, so seeding the stored value does not
                // call the setter.
                pair.first.doAfterTextChanged { pair.second(it.toString()) }
            }
            // Checked before the group's listener is set, so restoring the stored mode does not
            // report it back.
            magnet.findViewWithTag<RadioButton>(s.events.magnetMode).isChecked = true
            magnet.setOnCheckedChangeListener { group, id -> vm.onMagnetModeChange(group.findViewById<View>(id)!!.tag as MagnetEventMode) }
        }
        lifecycleScope.launch {
            // Collects only while the screen is at least STARTED, and begins again on each return
            // to that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                merge(vm.settings, vm.mac, vm.logs, vm.busy, vm.inference, vm.recommitNeeded, vm.verifyTarget,
                    vm.identifying, vm.update, vm.debugVisible, vm.discovered, vm.rawResult).collect { render() }
            }
        }
        requestBluetoothPermissions()
    }

    /**
     * Ignores which flow emitted and rebuilds every view from current values, so the order of
     * emissions cannot leave one view stale.
     */
    private fun render() {
        val inference = vm.inference.value
        // listOfNotNull drops the lines whose takeIf gave null, so absent warnings leave no blank
        // line.
        info.text = listOfNotNull(
            "Name: ${vm.previewName() ?: "—"}",
            "State: " + (inference?.let { "${it.state} — ${it.detail}" } ?: "—"),
            "⚠ The last commit was not confirmed — provision again to recommit.".takeIf { vm.recommitNeeded.value },
            "Busy…".takeIf { vm.busy.value },
            "Identifying…".takeIf { vm.identifying.value },
            "Update: " + when (val u = vm.update.value) {
                UpdateStatus.Idle -> "not checked"
                UpdateStatus.Checking -> "checking…"
                UpdateStatus.UpToDate -> "up to date"
                is UpdateStatus.Available -> "${u.remote.versionName} available"
                is UpdateStatus.Downloading -> "installing ${u.remote.versionName}…"
            },
        ).joinToString("\n")
        provision.isEnabled = vm.canProvision()
        verify.visibility = if (vm.verifyTarget.value != null) View.VISIBLE else View.GONE
        install.visibility = if (vm.update.value is UpdateStatus.Available) View.VISIBLE else View.GONE
        debugPanel.visibility = if (vm.debugVisible.value) View.VISIBLE else View.GONE
        // Properties are printed as unpadded lower-case hex; for example, 26 becomes 0x1a.
        discovered.text = vm.discovered.value.joinToString("\n") { "${it.uuid} properties=0x${it.properties.toString(16)}" }
        rawResult.text = "Read value: ${vm.rawResult.value ?: "—"}"
        log.text = vm.logs.value.joinToString("\n") { it.render() }
    }

    /** Writes the exported log to the cache folder that R.xml.file_paths shares and hands it on. */
    private fun exportLog() {
        val export = vm.exportLog()
        // mkdirs creates cache/logs on first export; a file already there with the same name is
        // overwritten.
        val file = File(cacheDir, "logs").apply { mkdirs() }.resolve(export.fileName)
        file.writeText(export.text)
        // The authority must match a FileProvider registered under that name, with a path covering
        // this file, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, export.fileName))
    }

    private fun requestBluetoothPermissions() {
        // From Android 12, scanning and connecting need their own runtime permissions; before
        // that, an LE scan needs fine location.
        val wanted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only the missing permissions are asked for; when all are granted, no dialog appears.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    /** A text field under a label of its hint, which a filled field no longer shows. */
    private fun LinearLayout.field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        // The label is added first, so it sits above the field and stays readable once input hides
        // the hint.
        label().text = hint
        return EditText(context).also { it.hint = hint; it.inputType = type; addView(it) }
    }

    private fun LinearLayout.button(text: String, onClick: () -> Unit) =
        Button(context).also { it.text = text; it.setOnClickListener { onClick() }; addView(it) }

    private fun LinearLayout.label() = TextView(context).also { addView(it) }
}
