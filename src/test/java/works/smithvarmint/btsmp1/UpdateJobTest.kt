/*
 * Robolectric tests of the update check and install against ReleaseServer, a loopback HTTP server
 * whose versionCode decides what it serves. A null versionCode gives 404 for both files. The
 * server sets the btsmp1.update.url property when it is built, which happens before any Screen
 * here.
 */
package works.smithvarmint.btsmp1

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import works.smithvarmint.btsmp1.stubs.ReleaseServer
import works.smithvarmint.btsmp1.stubs.Screen
import works.smithvarmint.btsmp1.update.InstallStatusReceiver
import works.smithvarmint.btsmp1.update.UpdateStatus

/** Check for update and install it, against the stand-in release server. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val server = ReleaseServer()

    @After
    fun stop() {
        server.close()
        // Resets the package manager shadows so the install permission granted in one test does
        // not carry into the next.
        ShadowPackageManager.reset()
    }

    @Test
    fun checkSaysFailedUpToDateOrAvailable() {
        val screen = Screen()
        screen.tap("Check for update")
        assertEquals("Update check failed — no network or version.json unreachable.", screen.log().last())
        // The boundary lies between 20, reported up to date, and 21, reported available.
        server.versionCode = 20
        screen.tap("Check for update")
        assertEquals(UpdateStatus.UpToDate, screen.vm.update.value)
        server.versionCode = 21
        screen.tap("Check for update")
        // 1.21 is the versionName that the server builds from the code.
        assertEquals("Update available: 1.21.", screen.log().last())
        assertTrue(screen.shows("Install update"))
    }

    @Test
    fun installAsksForThePermissionThenDownloadsAndReportsTheInstaller() {
        // Set before the Screen, so the offer is present without tapping the check.
        server.versionCode = 22
        val screen = Screen()
        screen.tap("Install update")
        // Without the install-unknown-apps permission, the tap opens that setting and keeps the
        // offer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.activity.application).nextStartedActivity.action)
        assertTrue(screen.vm.update.value is UpdateStatus.Available)

        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        screen.tap("Install update")
        assertEquals("Launching installer — confirm the install when Android asks.", screen.log().last())
        assertTrue(screen.vm.update.value is UpdateStatus.Downloading)
        assertEquals(1, screen.activity.packageManager.packageInstaller.allSessions.size)

        // Stands in for Android's installer reporting a failure to the app's receiver.
        screen.activity.sendBroadcast(
            Intent(screen.activity, InstallStatusReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"),
        )
        screen.settle()
        assertEquals("Install failed: signatures differ", screen.log().last())
        // A failure returns the status to Available so that the install can be retried.
        assertTrue(screen.vm.update.value is UpdateStatus.Available)

        // null makes app.apk return 404, so the download fails and the offer stays.
        server.versionCode = null
        screen.tap("Install update")
        assertTrue(screen.log().last().startsWith("Download failed"))
        assertTrue(screen.vm.update.value is UpdateStatus.Available)
    }
}
