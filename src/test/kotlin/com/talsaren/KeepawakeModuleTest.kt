package com.talsaren

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.os.Build
import android.provider.Settings
import android.view.WindowManager.LayoutParams.*
import example.MainActivity
import example.startLauncherActivity
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class KeepawakeModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own launched activity and
     * an empty event list.
     */
    private val activity = startLauncherActivity()
    private var current: Activity? = activity
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private val host = ModuleHost(app, { current }) { name, body -> events += name to body }

    /**
     * getOrThrow turns a rejection into a thrown exception, so a test that expects a rejection
     * calls host.call itself.
     */
    private fun call(function: String, vararg args: Any?) = host.call("Keepawake", function, *args).getOrThrow()

    /**
     * A getter, so each read sees the window's flags as the latest call left them.
     */
    private val flags get() = activity.window.attributes.flags

    /**
     * Takes the oldest started intent not yet taken, or null if there is none. Each call consumes
     * one, so later checks see only newer starts.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    private fun setMiui(op10021Mode: Int) {
        // Any non-empty value makes XiaomiUtils.isMIUI true.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(10021, app.applicationInfo.uid, app.packageName, op10021Mode)
    }

    @Test
    fun invokeAppStartsLauncherAndSendsPropsWithData() {
        // With the overlay permission granted and props holding data, invokeApp starts the
        // launcher activity and sends backgroundJob with the same props.
        ShadowSettings.setCanDrawOverlays(true)
        val props = mapOf("data" to "job")
        call("invokeApp", props)
        assertEquals(ComponentName(app, MainActivity::class.java), nextStarted().component)
        assertEquals(listOf("backgroundJob" to props), events)

        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay permission, and with props that lack data, nothing starts and no
        // second event is sent.
        call("invokeApp", mapOf("other" to 1))
        assertNull(nextStarted())
        assertEquals(1, events.size)
    }

    @Test
    fun keepAwakeSetsAndClearsKeepScreenOn() {
        call("activateKeepAwake")
        // Masking keeps only FLAG_KEEP_SCREEN_ON, so the window's other flags do not affect the
        // check.
        assertEquals(FLAG_KEEP_SCREEN_ON, flags and FLAG_KEEP_SCREEN_ON)
        call("deactivateKeepAwake")
        assertEquals(0, flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun lockScreenUsesActivityMethods() {
        call("activateLockScreen")
        // At Robolectric's default SDK, the module sets the activity's show-when-locked and
        // turn-screen-on state, which the shadow records.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        call("deactivateLockScreen")
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    }

    @Test
    fun lockScreenBelowApi27HoldsWakeLockAndWindowFlags() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to O (26), below the level where those activity methods exist, so the
        // wake-lock and window-flag path runs. The finally block restores the real level for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            call("activateLockScreen")
            // Activating twice and then deactivating once must still leave the wake lock released.
            call("activateLockScreen")
            // The most recently created wake lock, which the assertions below show the module
            // acquires on activation.
            val wakeLock = ShadowPowerManager.getLatestWakeLock()
            // This path sets all three flags, and the mask ignores any other flags on the window.
            val lockFlags = FLAG_DISMISS_KEYGUARD or FLAG_KEEP_SCREEN_ON or FLAG_SHOW_WHEN_LOCKED
            assertTrue(wakeLock.isHeld)
            assertEquals(lockFlags, flags and lockFlags)

            call("deactivateLockScreen")
            assertFalse(wakeLock.isHeld)
            assertEquals(0, flags and lockFlags)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun displayOverAppStateNeedsOverlayAndOnMiuiItsOps() {
        // The overlay permission alone makes the state true, until MIUI reports op 10021 as
        // ignored.
        assertEquals(false, call("getDisplayOverAppState"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("getDisplayOverAppState"))
        setMiui(AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("getDisplayOverAppState"))
    }

    @Test
    fun checkDisplayOverAppOpensOverlaySettingsOrMiuiEditor() {
        // Without the overlay permission, the system overlay settings page opens with this
        // package's URI.
        call("checkDisplayOverApp")
        val overlay = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // With the overlay permission granted but the MIUI op ignored, the MIUI permission editor
        // opens instead.
        setMiui(AppOpsManager.MODE_IGNORED)
        call("checkDisplayOverApp")
        val editor = nextStarted()
        assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", editor.component!!.className)
        assertEquals(app.packageName, editor.getStringExtra("extra_pkgname"))
    }

    @Test
    fun lowRamDeviceDoesNotAppearOnTopAndSkipsOverlayPermission() {
        assertEquals(true, call("appearOnTopSupported"))
        // On a low-RAM device appearOnTopSupported is false, and the overlay state counts as true
        // with nothing to open, even though no overlay permission was granted.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        assertEquals(false, call("appearOnTopSupported"))
        assertEquals(true, call("getDisplayOverAppState"))
        call("checkDisplayOverApp")
        assertNull(nextStarted())
    }

    @Test
    fun rejectsWithoutActivity() {
        current = null
        // Activity-bound functions reject with MissingActivity once current is null, while
        // appearOnTopSupported still resolves because it needs no activity.
        assertTrue(host.call("Keepawake", "activateKeepAwake").exceptionOrNull() is Exceptions.MissingActivity)
        assertEquals(true, call("appearOnTopSupported"))
    }
}
