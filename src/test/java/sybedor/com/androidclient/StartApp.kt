package sybedor.com.androidclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example, not a test: Robolectric plays the device (Wi-Fi up) and starts MainActivity
 * as Android would; it prints the screen that shows and writes target/start.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    @Test
    fun launch() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = start().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screens = mapOf(R.id.login_layout to "login", R.id.webview_layout to "web app",
            R.id.error_layout to "error", R.id.alert_layout to "no network alert")
        val showing = screens.filterKeys { activity.findViewById<View>(it).visibility == View.VISIBLE }.values
        println("Showing: " + showing.joinToString())

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }
}
