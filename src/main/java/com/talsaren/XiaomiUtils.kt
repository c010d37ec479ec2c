/*
 * Detects MIUI and checks or opens its per-app permission settings through hidden Android APIs
 * reached by reflection. The two checks only read state and turn any reflective or service failure
 * into false, so a caller cannot tell a denial from a failed check. getPermissionManagerIntent
 * only builds the Intent; the caller must start it.
 */
package com.talsaren

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent

object XiaomiUtils {
  /** Whether the device runs MIUI: its system property ro.miui.ui.version.name is not empty. */
  val isMIUI: Boolean
    get() = try {
      // SystemProperties.get is static and hidden from the public SDK, so it is looked up by
      // reflection and invoked with a null receiver.
      val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
      // A property that is not set comes back null or empty, and both count as not MIUI.
      !(get.invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
    } catch (e: Exception) {
      false
    }

  /** Whether the app's AppOps mode for a MIUI op code is allowed; false where it can't be checked. */
  fun checkXiaomiPermission(context: Context, op: Int): Boolean = try {
    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // The public checkOpNoThrow takes an op name, while this overload takes the numeric op code,
    // so it is reached by reflection.
    val check = AppOpsManager::class.java.getMethod(
      "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java
    )
    // The op is checked for this app's uid and package. Any mode other than MODE_ALLOWED, such as
    // ignored or default, gives false.
    check.invoke(manager, op, context.applicationInfo.uid, context.packageName) == AppOpsManager.MODE_ALLOWED
  } catch (e: Exception) {
    false
  }

  /** MIUI's permission editor for this package. */
  fun getPermissionManagerIntent(context: Context): Intent =
    Intent("miui.intent.action.APP_PERM_EDITOR")
      .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
      .putExtra("extra_pkgname", context.packageName)
}
