package works.smithvarmint.btsmp1.stubs

// The host's part of the app's runner: Robolectric stands in for the phone. Starts MainActivity,
// acts on its views as a person would, waits for the jobs to settle, and tells what the screen
// shows. The runner and the tests drive the app through it.

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import works.smithvarmint.btsmp1.MainActivity
import works.smithvarmint.btsmp1.MainViewModel
import works.smithvarmint.btsmp1.update.UpdateStatus

class Screen {
    init {
        // A phone has one Application per process; Robolectric makes one per test, while
        // AndroidViewModelFactory keeps the first one it saw. Forget it so the view model gets this one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val vm: MainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]
    val adapter: BluetoothAdapter =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    init {
        shadowOf(adapter).setEnabled(true)
        settle()
    }

    fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun type(hint: String, text: String) {
        views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)
        settle()
    }

    fun tap(text: String) {
        views().first { it is TextView && it !is EditText && it.text.toString() == text && it.isShown }.performClick()
        settle()
    }

    fun button(text: String) = views().filterIsInstance<Button>().first { it.text.toString() == text }

    fun log() = vm.logs.value.map { it.text }

    fun shows(text: String): Boolean = views().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Runs the main looper until no job is running and the log has been quiet for a while. */
    fun settle(timeoutMs: Long = 90_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        var last = vm.logs.value
        while (quiet < 20 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
            val running = vm.busy.value || vm.identifying.value || vm.update.value == UpdateStatus.Checking
            quiet = if (running || vm.logs.value != last) 0 else quiet + 1
            last = vm.logs.value
        }
    }

    /** What the screen shows, one view a line, then nothing of what is hidden. */
    fun text(): String = "== ${activity.title} ==\n" + views().filter { it.isShown }.mapNotNull { v ->
        when (v) {
            is EditText -> "[${v.hint}: ${v.text}]"
            is CompoundButton -> "(${if (v.isChecked) "x" else " "}) ${v.text}"
            is Button -> "<${v.text}>" + if (v.isEnabled) "" else " (disabled)"
            is TextView -> v.text.toString().ifEmpty { null }
            else -> null
        }
    }.joinToString("\n")

    fun screenshot(file: File) {
        val page = (activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0)
        val bitmap = Bitmap.createBitmap(page.width.coerceAtLeast(1), page.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        page.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
