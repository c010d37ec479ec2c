/*
 * Exposes async functions to JavaScript that keep the current activity's screen on, show it over
 * the lock screen, bring the app to the front, and check or request the "display over other apps"
 * permission. Lock-screen handling depends on the API level: from O_MR1 it uses activity methods,
 * and below that it uses window flags plus a wake lock kept in mWakeLock. Because
 * activateLockScreen acquires that lock and deactivateLockScreen releases it, the two are meant to
 * be called as a pair. invokeApp launches the launcher activity and, when the process is in the
 * foreground, forwards its props to JavaScript as a backgroundJob event.
 */
package com.talsaren

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class KeepawakeModule : Module() {
  /**
   * Created lazily on devices below O_MR1 and shared by activateLockScreen and
   * deactivateLockScreen; it stays null until the first activation there.
   */
  var mWakeLock: PowerManager.WakeLock? = null

  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
    // The module will be accessible from `requireNativeModule('Keepawake')` in JavaScript.
    Name("Keepawake")

    // invokeApp emits this event, and it is the only one the module emits.
    Events("backgroundJob")


    // Below Q the launch is always attempted; from Q on, openApp runs only when overlay permission
    // is granted. The event is sent only when props is non-null and has a "data" key, and only if
    // the foreground check passes after the launch attempt.
    AsyncFunction("invokeApp") { props: Map<String, Any?>? ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        Settings.canDrawOverlays(context)
      ) {
        openApp()
      }
      if (isAppOnForeground() && props !== null && props.containsKey("data")) {
        sendEvent("backgroundJob", props)
      }
    }

    AsyncFunction("activateKeepAwake") {
      val activity = currentActivity
      // Window flags are changed inside runOnUiThread; the promise resolves without waiting for
      // the posted block to run.
      activity.runOnUiThread {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }

    AsyncFunction("activateLockScreen") {
      val activity = currentActivity
      activity.runOnUiThread {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(true)
          activity.setTurnScreenOn(true)
        } else {
          if (mWakeLock == null) {
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            mWakeLock = powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK,
              "MyApp::MyWakelockTag"
            )
          }
          // Releasing a held lock before acquiring again means repeated activations restart one
          // 10-minute timeout (600000 ms) instead of stacking acquisitions.
          if (mWakeLock != null && mWakeLock!!.isHeld()) {
            mWakeLock!!.release()
          }
          mWakeLock?.acquire(10 * 60 * 1000L /*10 minutes*/)
          // These flags do on older devices what setShowWhenLocked and setTurnScreenOn do from
          // O_MR1.
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
      }
    }

    AsyncFunction("deactivateLockScreen") {
      val activity = currentActivity
      activity.runOnUiThread {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(false)
          activity.setTurnScreenOn(false)
        } else {
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
          // The lock is released only if it is still held, because a lock whose timeout has run
          // out is no longer held and releasing it would throw.
          if (mWakeLock != null && mWakeLock!!.isHeld()) {
            mWakeLock!!.release()
          }
        }
      }
    }

    AsyncFunction("deactivateKeepAwake") {
      val activity = currentActivity
      activity.runOnUiThread {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }

    // Resolves false only on low-RAM devices; any exception while looking this up resolves true.
    AsyncFunction("appearOnTopSupported") { promise: Promise ->
      try {
        val manager = currentActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val isLowRamDevice = manager.isLowRamDevice
        promise.resolve(!isLowRamDevice)
      } catch (e: Exception) {
        promise.resolve(true)
      }
    }

    AsyncFunction("getDisplayOverAppState") { promise: Promise ->
      val ctx = currentActivity
      try {
        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val isMIUI = XiaomiUtils.isMIUI
        val hasPermissionOverlay = Settings.canDrawOverlays(ctx)
        val isLowRamDevice = manager.isLowRamDevice
        // Low-RAM devices resolve true without any permission check. On MIUI the result needs both
        // AppOps codes and overlay permission, so overlay granted but code 10020 denied gives
        // false. Elsewhere only overlay permission counts, and errors resolve true.
        if (!isLowRamDevice) {
          if (isMIUI) {
            // MIUI-specific AppOps codes
            val hasXiaomi1 = XiaomiUtils.checkXiaomiPermission(context, 10021)
            val hasXiaomi2 = XiaomiUtils.checkXiaomiPermission(context, 10020)
            promise.resolve(hasXiaomi1 && hasXiaomi2 && hasPermissionOverlay)
          } else {
            promise.resolve(hasPermissionOverlay)
          }
        } else {
          promise.resolve(true)
        }
      } catch (e: Exception) {
        promise.resolve(true)
      }
    }

    // Opens settings screens for missing permissions and returns no result; it does nothing on
    // low-RAM devices.
    AsyncFunction("checkDisplayOverApp") {
      val isMIUI = XiaomiUtils.isMIUI
      // MIUI-specific AppOps codes
      val hasPermission1 = XiaomiUtils.checkXiaomiPermission(context, 10021)
      val hasPermission2 = XiaomiUtils.checkXiaomiPermission(context, 10020)
      val activity = currentActivity
      val hasPermissionOverlay = Settings.canDrawOverlays(activity)
      val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val isLowRamDevice = manager.isLowRamDevice
      // drawOverlay
      val intentOverlay = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
          "package:" +
            activity.packageName
        )
      )
      if (!isLowRamDevice) {
        if (isMIUI) {
          if (!hasPermissionOverlay) {
            // A) open dialog drawOverlay
            activity.startActivity(intentOverlay)
          }
          // The Xiaomi permission screen opens only once overlay permission is already granted. A
          // MIUI user missing both therefore sees the overlay screen on one call and the Xiaomi
          // screen on a later one.
          if (!hasPermission1 || !hasPermission2) {
            // B) open XiaomiPermission
            if (hasPermissionOverlay) {
              // open Xiaomi 2step
              val intent = XiaomiUtils.getPermissionManagerIntent(context)
              intentOverlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              activity.startActivity(intent)
            }
          }
        } else {
          if (!hasPermissionOverlay) {
            // open dialog drawOverlay
            activity.startActivity(intentOverlay)
          }
        }
      }
    }
  }

  /**
   * Throws when the React context is gone, so any function that reads it fails instead of
   * continuing.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")

  private val currentActivity: Activity
    get() = appContext.activityProvider?.currentActivity ?: throw Exceptions.MissingActivity()

  /**
   * Finds the launcher activity's class through the package's launch intent and starts it in a new
   * task, since the context used is not an activity. Any failure, including a missing launch
   * intent or component, is logged rather than thrown.
   */
  private fun openApp() {
    try {
      val intent = context.packageManager.getLaunchIntentForPackage(
        context.packageName
      )
      val className = intent!!.component!!.className
      val activityClass = Class.forName(className)
      val startActivityIntent = Intent(context, activityClass)
      startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(startActivityIntent)
    } catch (e: Exception) {
      Log.e("KeepAwake::Log", "Class not found", e)
    }
  }

  /**
   * Returns true only when a running process whose name equals the package name has foreground
   * importance. A null process list gives false, and processes with other names, such as ones with
   * a suffix, do not count.
   */
  private fun isAppOnForeground(): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningProcesses = activityManager.runningAppProcesses
    if (runningProcesses == null) {
      return false
    }
    val packageName = context.packageName
    for (processInfo in runningProcesses) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
        processInfo.processName == packageName
      ) {
        return true
      }
    }
    return false
  }
}
