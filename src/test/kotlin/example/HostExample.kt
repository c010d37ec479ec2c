/*
 * Plays the host app as a JUnit test. It launches MainActivity, runs LiveKitReactNative.setup and
 * prints what that put into WebRTCModuleOptions. It then loads every module that
 * expo-module.config.json lists and calls each function in turn, printing whether it resolved or
 * rejected, every event sent and any activity started. It asserts nothing, so it fails only when
 * something throws outside a call. startLauncherActivity also serves the module tests, which need
 * the launcher activity registered and running.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.dorvitix.reactnative.LiveKitReactNative
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app's part: setup, then JavaScript's calls of every function of both modules. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = startLauncherActivity()

        LiveKitReactNative.setup(app)
        val options = WebRTCModuleOptions.getInstance()
        println("setup: encoder ${options.videoEncoderFactory}, decoder ${options.videoDecoderFactory}, " +
            "audio ${options.audioDeviceModule}")

        val host = ModuleHost(app, { activity }) { name, body -> println("  event $name $body") }
        for ((module, definition) in host.modules) {
            for (function in definition.functions.keys) {
                // Only invokeApp gets an argument, a props map with data; every other function is
                // called with none.
                val args = if (function == "invokeApp") arrayOf(mapOf("data" to "ping")) else emptyArray()
                // A rejection is held in the Result, so one failing function does not stop the
                // loop.
                val result = host.call(module, function, *args)
                println("$module.$function: " + result.fold({ "resolved $it" }, { "rejected $it" }))
                // Takes at most one started activity after each call, so each start is printed
                // under the call that made it.
                shadowOf(app).nextStartedActivity?.let { println("  started $it") }
            }
        }
    }
}

/** The host app's launcher activity. */
class MainActivity : Activity()

/** Registers MainActivity as the launcher activity and starts it. */
fun startLauncherActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, MainActivity::class.java)
    shadowOf(app.packageManager).apply {
        // Together these two calls let the package manager resolve the app's launcher intent to
        // MainActivity. IfNotPresent keeps a second call from registering the activity twice.
        addActivityIfNotPresent(component)
        addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
    /**
     * setup runs create, start and resume and makes the activity visible, so its window exists for
     * the flag checks.
     */
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
