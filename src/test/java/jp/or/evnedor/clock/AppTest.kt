package jp.or.evnedor.clock

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AlertDialog
import app.clock.AppConfig
import app.clock.PreferenceStore
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the app under Robolectric with its manifest, Application and resources, and serves the
 * settings server stand-in (stubs/server) on the port the app's strings name.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** Files of stubs/server that a test replaces; null answers 404. */
        val overrides = HashMap<String, String?>()
        /** While set, each answer waits for it (5 s at most); timedOut tells whether one gave up. */
        var hold: CountDownLatch? = null
        var timedOut = false
        private var server: HttpServer? = null

        fun stub(name: String) = File("stubs/server", name).readText()

        @JvmStatic
        @BeforeClass
        fun serve() {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8931), 0).apply {
                createContext("/") { exchange ->
                    val name = exchange.requestURI.path.removePrefix("/")
                    hold?.let { if (!it.await(5, TimeUnit.SECONDS)) timedOut = true }
                    val body = if (overrides.containsKey(name)) overrides[name] else File("stubs/server", name).takeIf { it.isFile }?.readText()
                    val bytes = body?.toByteArray()
                    exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
                    bytes?.let { exchange.responseBody.write(it) }
                    exchange.close()
                }
                start()
            }
        }

        @JvmStatic
        @AfterClass
        fun stopServing() {
            server?.stop(0)
        }
    }

    private val controllers = ArrayList<ActivityController<*>>()
    val prefs get() = PreferenceStore(RuntimeEnvironment.getApplication())
    val settings: HashMap<String, String> get() = AppConfig.INSTANCE.defaultSettings

    @Before
    fun resetState() {
        overrides.clear()
        hold = null
        timedOut = false
        settings.clear()
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN)
    }

    @After
    fun closeActivities() {
        controllers.forEach { it.pause().stop().destroy() }
    }

    /** Starts the activity as the system does, and runs what it posts in the next second. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle()
        return controller.get()
    }

    fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The intent opens the screen type, with each of the boolean extras flags set. */
    fun assertScreen(type: Class<*>, intent: Intent?, vararg flags: String) {
        assertEquals(type.name, intent!!.component!!.className)
        flags.forEach { assertTrue(it, intent.getBooleanExtra(it, false)) }
    }

    /** Clicks the dialog's positive button and runs what the click posts. */
    fun clickPositive(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The analytics SDK's privacy status, as its callback answers it. */
    fun privacyStatus(): MobilePrivacyStatus {
        var status: MobilePrivacyStatus? = null
        MobileCore.getPrivacyStatus { status = it }
        return status!!
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
}
