package com.meldetro.detection

import android.content.Context
import android.provider.Settings
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateDetectionModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * No activity and an event sink that drops everything, since these functions need only the
     * context.
     */
    private fun call(context: Context?, function: String) =
        ModuleHost(context, { null }, { _, _ -> }).call("DateDetection", function)

    @Test
    fun autoTimeAndTimezoneAreOnOnlyWhenSetToOne() {
        // AUTO_TIME has not been written yet in this test, so it reads as off.
        assertEquals(false, call(app, "isAutoTime").getOrThrow())

        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        assertEquals(true, call(app, "isAutoTime").getOrThrow())

        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        assertEquals(true, call(app, "isAutoTimezone").getOrThrow())
    }

    @Test
    fun rejectsWithoutAppContext() {
        for (function in listOf("isAutoTime", "isAutoTimezone")) {
            // A missing context makes both functions reject with IllegalArgumentException instead
            // of resolving false.
            assertTrue(call(null, function).exceptionOrNull() is IllegalArgumentException)
        }
    }
}
