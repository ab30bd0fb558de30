package jp.or.evnedor.clock

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The README's start command (not part of the test run): opens the launcher activity that the
 * manifest names, with the settings server stand-in served on this machine, and prints the
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // The splash loads the settings on a thread of its own.
        Thread.getAllStackTraces().keys.filter { it.name == "SplashSettingsLoader" }.forEach { it.join(10000) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(activity).nextStartedActivity
        val dialog = ShadowDialog.getLatestDialog()
        println("Launched ${launcher.simpleName} (Application: ${context.javaClass.simpleName})")
        println("Screen reached: " + when {
            next != null -> next.component!!.shortClassName.removePrefix(".") + " " + next.extras?.keySet()?.associateWith { next.extras!!.get(it) }
            dialog != null -> "dialog on ${launcher.simpleName}: " + dialog.findViewById<TextView>(android.R.id.message)?.text
            else -> launcher.simpleName
        })
    }
}
