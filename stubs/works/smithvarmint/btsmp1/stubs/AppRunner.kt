package works.smithvarmint.btsmp1.stubs

// The app's runner on a machine with no phone: starts MainActivity under Robolectric with the
// stand-in sensors and the stand-in release server, takes a person's actions from a file or from
// the property itself (-Dactions=FILE or -Dactions="a; b; ..."), and after each action prints what
// the screen shows and saves a screenshot under target/screens/. Run:
//   mvn -q test -Dtest=AppRunner -Dactions=stubs/example-actions.txt

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import works.smithvarmint.btsmp1.update.InstallStatusReceiver
import works.smithvarmint.btsmp1.util.MacParser

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        val source = System.getProperty("actions").orEmpty()
        val actions = (if (File(source).isFile) File(source).readLines() else source.split(";"))
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        ReleaseServer().use { server ->
            val screen = Screen()
            show(screen, 0, "start")
            actions.forEachIndexed { i, action ->
                try {
                    act(screen, server, action)
                } catch (e: RuntimeException) {
                    println("?? could not $action: $e")
                }
                screen.settle()
                show(screen, i + 1, action)
            }
        }
    }

    private fun act(screen: Screen, server: ReleaseServer, action: String) {
        val (verb, rest) = action.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        val words = rest.split(" ").filter { it.isNotEmpty() }
        when (verb) {
            // type <hint> = <text>
            "type" -> rest.split("=", limit = 2).let { screen.type(it[0].trim(), it.getOrElse(1) { "" }.trim()) }
            // tap <text of a button, a switch or a choice>
            "tap" -> screen.tap(rest)
            // sensor <MAC> [provisioned] [little] [fw=<revision>]: puts a stand-in sensor in range
            "sensor" -> StandInSensor(
                screen.adapter, MacParser.parse(words[0])!!, provisioned = "provisioned" in words,
                fw = words.firstOrNull { it.startsWith("fw=") }?.removePrefix("fw=") ?: "MP1 2.4.1",
                littleEndian = "little" in words,
            )
            // drop-commit <MAC>: that sensor drops the link at its next flash commit
            "drop-commit" -> StandInSensor.sensors.getValue(MacParser.toColon(MacParser.parse(rest)!!)).dropNextCommit = true
            // bluetooth on|off
            "bluetooth" -> shadowOf(screen.adapter).setEnabled(rest == "on")
            // release <versionCode>|none: what the release server offers
            "release" -> server.versionCode = rest.toIntOrNull()
            // allow-installs: the user allows "install unknown apps"
            "allow-installs" -> shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
            // installer success|failure [message]: the status Android's installer reports
            "installer" -> {
                val status = if (words.firstOrNull() == "success") PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE
                screen.activity.sendBroadcast(
                    Intent(screen.activity, InstallStatusReceiver::class.java)
                        .putExtra(PackageInstaller.EXTRA_STATUS, status)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, words.drop(1).joinToString(" ").ifEmpty { null }),
                )
                shadowOf(Looper.getMainLooper()).idle()
            }
            else -> println("?? unknown action: $action")
        }
    }

    private fun show(screen: Screen, n: Int, action: String) {
        val png = File("target/screens/%02d.png".format(n))
        screen.screenshot(png)
        println("\n##### $n: $action   (screenshot $png)\n${screen.text()}")
        // What the screen handed on: the share sheet, a setting, the installer's confirmation.
        generateSequence { shadowOf(screen.activity).nextStartedActivity }.forEach { started ->
            @Suppress("DEPRECATION")
            val inner = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            println(">> started $started" + (inner?.let { " with $it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }}" } ?: ""))
        }
        System.out.flush()
    }
}
