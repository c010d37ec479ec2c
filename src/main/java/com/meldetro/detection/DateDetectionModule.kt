/*
 * Exposes two async JavaScript functions under the Expo module name DateDetection, reporting
 * whether automatic time and time zone are enabled.
 */
package com.meldetro.detection

import android.content.Context
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DateDetectionModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("DateDetection")

        AsyncFunction("isAutoTime") {
            // A missing setting falls back to 0, so only exactly 1 reads as true.
            return@AsyncFunction Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        }

        AsyncFunction("isAutoTimezone") {
            return@AsyncFunction Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1
        }
    }

    /**
     * Evaluated on every access, not cached, so it throws whenever reactContext is null.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null at DateDetection")
}
