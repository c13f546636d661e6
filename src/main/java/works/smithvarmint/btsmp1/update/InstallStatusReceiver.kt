/*
 * Handles the status broadcast of an install session. A request for user action starts the
 * system's confirmation screen; every final status is published on InstallBus as Success, or as a
 * Failure carrying the installer's message.
 */
package works.smithvarmint.btsmp1.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives an install session's status: starts the confirmation Android asks for, or publishes the result. */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the installer's status broadcasts carry a status.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        // The default is never used, because the extra was checked above.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is needed to start an activity from a receiver's context.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> InstallBus.publish(InstallResult.Success)
            else -> InstallBus.publish(
                InstallResult.Failure(
                    "Install failed: " + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"),
                ),
            )
        }
    }
}
